-- Triggers of a company database, run by NewDatabaseController.createTriggers.
--
-- Shipping software (logged in as the read-only user 'gone', which may only insert into
-- shippingimport) files each carton's tracking number there; the trigger copies it onto the
-- carton. A voided carton gets its number prefixed with "VOID-". When the system property
-- 'Update Carton Costs' is 'true', the carton's freight cost and weight are taken over as well
-- (a void clears the freight cost).
DROP TRIGGER IF EXISTS update_tracking_nums;
DELIMITER $$
CREATE TRIGGER update_tracking_nums AFTER INSERT ON shippingimport FOR EACH ROW
BEGIN
    DECLARE update_flag VARCHAR(255);
    SELECT sysValue INTO update_flag FROM sysproperties WHERE sysKey = 'Update Carton Costs' LIMIT 1;
    IF NEW.shipCartonId IS NOT NULL THEN
        IF NEW.cartonVoid = 'Y' AND update_flag = 'true' THEN
            UPDATE shipcarton SET trackingNum = CONCAT('VOID-', NEW.trackingNum), freightAmount = 0 WHERE id = NEW.shipCartonId;
        ELSEIF NEW.cartonVoid = 'Y' THEN
            UPDATE shipcarton SET trackingNum = CONCAT('VOID-', NEW.trackingNum) WHERE id = NEW.shipCartonId;
        ELSEIF update_flag = 'true' THEN
            UPDATE shipcarton SET trackingNum = NEW.trackingNum, freightAmount = NEW.cartonCost, freightWeight = NEW.cartonWeight WHERE id = NEW.shipCartonId;
        ELSE
            UPDATE shipcarton SET trackingNum = NEW.trackingNum WHERE id = NEW.shipCartonId;
        END IF;
    END IF;
END$$
DELIMITER ;
