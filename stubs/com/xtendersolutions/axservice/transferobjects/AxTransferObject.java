package com.xtendersolutions.axservice.transferobjects;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/* Stand-in (see README): common base of the stand-in AX transfer objects, which the client and the
   stand-in server exchange as XML written and read with JAXB, one element per public field. */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AxTransferObject {

    @SuppressWarnings("unchecked")
    public String XmlSerialize(boolean fragment) {
        try {
            Marshaller marshaller = JAXBContext.newInstance(getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
            StringWriter xml = new StringWriter();
            marshaller.marshal(new JAXBElement<AxTransferObject>(new QName(getClass().getSimpleName()),
                    (Class<AxTransferObject>) getClass(), this), xml);
            return xml.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot write " + getClass().getSimpleName(), e);
        }
    }

    /* Reads the XML written by XmlSerialize into this object. */
    public void XmlDeserialize(String xml) {
        try {
            Object read = JAXBContext.newInstance(getClass()).createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), getClass()).getValue();
            for (Field field : getClass().getFields()) {
                field.set(this, field.get(read));
            }
        } catch (JAXBException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot read " + getClass().getSimpleName() + " from " + xml, e);
        }
    }
}
