package de.vw.exam.server.data.design.so.tag;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The stereotype values assigned to an element.
 */
@XmlRootElement(name = "tagAssignments")
public class TagAssignmentsSO {
}
