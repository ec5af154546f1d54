/*
 * Holds a fault Reason element's Text child as a single string, which is null when the Text
 * element is missing.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

import org.simpleframework.xml.Element;

public class Reason {

    @Element(name = "Text", required = false)
    private String text;

    public String getText() {
        return text;
    }

    public Reason setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public String toString() {
        return "Reason{" +
                " text='" + text + '\'' +
                '}';
    }
}
