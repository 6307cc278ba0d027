/*
 * Lists cash registers by name and checks that a register name is not taken by another register.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.RegisterFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the cash registers (register). Register names are unique.
 */
@Repository
public class RegisterRepository extends BaseRepository<RegisterFpo> {

    public RegisterRepository() {
        super(RegisterFpo.class);
    }

    /**
     * @return the registers by name
     */
    public List<RegisterFpo> getRegisterList() {
        // The id tiebreak keeps the order stable when names repeat.
        return find("SELECT r FROM RegisterFpo r ORDER BY r.name, r.id");
    }

    /**
     * @return true when no other register (one with another id) has the name
     */
    public boolean isRegisterNameUnique(int registerId, String name) {
        // The register's own id is left out, so saving it again with its current name still counts
        // as unique.
        return count("SELECT COUNT(r) FROM RegisterFpo r WHERE r.name = ?1 AND r.id <> ?2", name, registerId) == 0;
    }
}
