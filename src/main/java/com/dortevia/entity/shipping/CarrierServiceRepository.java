/*
 * Finds a carrier's services by carrier, name or code, checks that a name or code is still free
 * within the carrier, and deletes all services of a carrier at once.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the services of the carriers (carrierservice). A service's name and its code are unique
 * within its carrier.
 */
@Repository
public class CarrierServiceRepository extends BaseRepository<CarrierServiceFpo> {

    public CarrierServiceRepository() {
        super(CarrierServiceFpo.class);
    }

    /**
     * @return the services of the carrier, by name
     */
    public List<CarrierServiceFpo> findByCarrier(int carrierId) {
        return find("SELECT s FROM CarrierServiceFpo s WHERE s.carrierId = ?1 ORDER BY s.name, s.id", carrierId);
    }

    public CarrierServiceFpo findByName(int carrierId, String name) {
        return findFirst("SELECT s FROM CarrierServiceFpo s WHERE s.carrierId = ?1 AND s.name = ?2 ORDER BY s.id", carrierId, name);
    }

    public CarrierServiceFpo findByCode(int carrierId, String code) {
        return findFirst("SELECT s FROM CarrierServiceFpo s WHERE s.carrierId = ?1 AND s.code = ?2 ORDER BY s.id", carrierId, code);
    }

    /**
     * @return true when no other service of the carrier (one with another id) has the name
     */
    public boolean isNameUnique(int carrierId, int serviceId, String name) {
        // Excluding the service's own id lets an edited service keep its name. For example,
        // service 7 saved under its current name finds only itself, which is excluded, so the
        // count is 0 and the result is true.
        return count("SELECT COUNT(s) FROM CarrierServiceFpo s WHERE s.carrierId = ?1 AND s.name = ?2 AND s.id <> ?3",
                carrierId, name, serviceId) == 0;
    }

    /**
     * @return true when no other service of the carrier (one with another id) has the code; an
     *         empty code is always unique
     */
    public boolean isCodeUnique(int carrierId, int serviceId, String code) {
        // A null or empty code skips the query, so any number of services of one carrier may have
        // no code.
        if (code == null || code.isEmpty()) {
            return true;
        }
        return count("SELECT COUNT(s) FROM CarrierServiceFpo s WHERE s.carrierId = ?1 AND s.code = ?2 AND s.id <> ?3",
                carrierId, code, serviceId) == 0;
    }

    /**
     * Deletes all services of the carrier.
     */
    @Transactional
    public void deleteByCarrier(int carrierId) {
        // A bulk JPQL delete, run in the transaction the annotation provides, removes the
        // carrier's services without loading them.
        execute("DELETE FROM CarrierServiceFpo s WHERE s.carrierId = ?1", carrierId);
    }
}
