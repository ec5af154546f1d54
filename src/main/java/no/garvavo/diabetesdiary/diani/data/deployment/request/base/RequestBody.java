package no.garvavo.diabetesdiary.diani.data.deployment.request.base;

import org.simpleframework.xml.Root;

// Common base type for SOAP request bodies.
@Root(name = "Body")
public abstract class RequestBody {
}
