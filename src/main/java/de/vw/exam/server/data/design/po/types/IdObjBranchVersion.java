package de.vw.exam.server.data.design.po.types;

/**
 * The id of an element version. New, it names no element yet.
 */
public class IdObjBranchVersion {
}
