/*
 * Binds the integratedapp table to a concrete entity that adds nothing of its own; every column,
 * getter and setter comes from IntegratedAppFPO.
 */
package com.dortevia.fbdata.general;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An application that uses the server's API: it registers with its name, description and key on
 * its first login and waits as pending until a user accepts or declines it
 * (IntegratedApplicationStatusConst); the last activity is the time of its latest login.
 */
@Entity
@Table(name = "integratedapp")
public class IntegratedAppFpo extends IntegratedAppFPO {

    private static final long serialVersionUID = 1L;
}
