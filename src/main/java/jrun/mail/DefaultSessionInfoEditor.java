package jrun.mail;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Makes session defaults of the text of the MailSessionDefaults attribute in jrun.xml: lines of
 * name=value with the mail attribute names of jrun.xml (smtp_host, Smtp-Host, from, debug...).
 */
public class DefaultSessionInfoEditor extends PropertyEditorSupport {

    public void setAsText(String text) {
        final Properties xmlProps = new Properties();
        try {
            // Properties format: name=value or name:value lines, # comments, backslash escapes.
            xmlProps.load(new StringReader(text));
        }
        catch (IOException e) {
            // IllegalArgumentException is what a PropertyEditor's setAsText throws for text it
            // cannot take.
            throw new IllegalArgumentException(text);
        }
        setValue(new DefaultSessionInfo() {
            public Properties getProperties() {
                // Converted on every call, from the same parsed attributes.
                return convertJrunXmlAttribsToJavaMailProps(xmlProps);
            }
        });
    }
}
