package com.documentum.ax.webservices;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/* Stand-in (see README) for the AX web services client: the service read from the server's WSDL. */
public class AxServicesInterface extends Service {

    public static final String NAMESPACE = "urn:ax-webservices-stand-in";

    public AxServicesInterface(URL wsdlLocation) {
        super(wsdlLocation, new QName(NAMESPACE, "AxServicesInterface"));
    }

    public AxServicesInterfaceSoap getAxServicesInterfaceSoap12() {
        return getPort(new QName(NAMESPACE, "AxServicesInterfaceSoap12"), AxServicesInterfaceSoap.class);
    }
}
