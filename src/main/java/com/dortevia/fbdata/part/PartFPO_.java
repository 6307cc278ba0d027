/*
 * Declares typed attribute handles for criteria queries over the five account id columns of
 * PartFPO. The fields are volatile statics because the provider assigns them at startup, and they
 * stay null until then.
 */
package com.dortevia.fbdata.part;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel of the part fields that callers name as attributes: the five account ids of a
 * part. JPA fills the attributes when the persistence unit starts.
 */
@StaticMetamodel(PartFPO.class)
public abstract class PartFPO_ {

    public static volatile SingularAttribute<PartFPO, Integer> inventoryAccountId;
    public static volatile SingularAttribute<PartFPO, Integer> cogsAccountId;
    public static volatile SingularAttribute<PartFPO, Integer> scrapAccountId;
    public static volatile SingularAttribute<PartFPO, Integer> varianceAccountId;
    public static volatile SingularAttribute<PartFPO, Integer> adjustmentAccountId;
}
