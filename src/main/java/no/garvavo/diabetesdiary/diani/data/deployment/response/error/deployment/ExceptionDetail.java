/*
 * Holds the exception the server reported inside a fault detail: help link, inner exception,
 * message, stack trace and type. Each is a plain string from an optional child element, and a
 * missing element leaves its field null. InnerException is mapped as a single string rather than
 * as a nested ExceptionDetail.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment;

import org.simpleframework.xml.Element;

public class ExceptionDetail {

    @Element(name = "HelpLink", required = false)
    private String helpLink;

    /**
     * Mapped as a String, so only text content is captured; a nested exception is not turned into
     * another ExceptionDetail.
     */
    @Element(name = "InnerException", required = false)
    private String innerException;

    @Element(name = "Message", required = false)
    private String message;

    /**
     * Stack trace text is kept exactly as sent and can be long; toString prints it in full along
     * with the other fields.
     */
    @Element(name = "StackTrace", required = false)
    private String stackTrace;

    @Element(name = "Type", required = false)
    private String type;


    public String getHelpLink() {
        return helpLink;
    }

    public ExceptionDetail setHelpLink(String helpLink) {
        this.helpLink = helpLink;
        return this;
    }

    public String getInnerException() {
        return innerException;
    }

    public ExceptionDetail setInnerException(String innerException) {
        this.innerException = innerException;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ExceptionDetail setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public ExceptionDetail setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

    public String getType() {
        return type;
    }

    public ExceptionDetail setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "ExceptionDetail{" +
                "helpLink='" + helpLink + '\'' +
                ", innerException='" + innerException + '\'' +
                ", message='" + message + '\'' +
                ", stackTrace='" + stackTrace + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
