package com.dortevia.fbdata.part;

import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel of the part entity. Its attributes are declared in PartFPO, so they are
 * inherited from PartFPO_ (e.g. PartFpo_.cogsAccountId).
 */
@StaticMetamodel(PartFpo.class)
public abstract class PartFpo_ extends PartFPO_ {
}
