package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.util.DateUtil;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {
  @Autowired
  private LogicMemo logicMemo;
  @Autowired
  private LogicPick logicPick;
  @Autowired
  private LogicReceiving logicReceiving;
  @Autowired
  private LogicAccounting logicAccounting;

  @FbTransactional
  public SO updateSo(SO so, boolean issue, boolean pickByOrderOnly, boolean updatePick, boolean updateExpiredToEstimate)
    throws FBException {
    try {
      // if no so date, set current datetime
      if (so.getSoFpo().getDateCreated() == null) {
        so.getSoFpo().setDateCreated(new Date());
      }

      // for an existing SO, remember the stored SO num and make sure it was not changed meanwhile
      SalesOrderFpo originalSoFpo = null;
      String originalSoNum = null;
      if (so.getSoFpo() != null && so.getSoFpo().getId() > 0) {
        originalSoFpo = (SalesOrderFpo)getSoRepository().findById(so.getSoFpo().getId());
        if (originalSoFpo != null)
          originalSoNum = originalSoFpo.getNum();
        // Optimistic check: a differing status or last-modified date means another save happened
        // since this SO was loaded, so the update is refused rather than overwriting it.
        if (originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || !DateUtil.isEqual(originalSoFpo.getDateLastModified(), so.getSoFpo().getDateLastModified())) {
          throw new FBException(
            "The status of this SO has changed.  Please reload SO " + originalSoFpo.getNum() + ".");
        }
      }

      // check for uniqueness of so#
      if (originalSoFpo == null || !so.getSoFpo().getNum().equals(originalSoFpo.getNum())) {
        if (!getSoRepository().isSONumUnique(so.getSoFpo().getId(), so.getSoFpo().getNum())) {
          throw new FBException(11);
        }
      }

      // increase revision num
      so.getSoFpo().setRevisionNum(so.getSoFpo().getRevisionNum() + 1);

      // Issuing is allowed only from estimate or expired; issuing an already issued SO fails, and
      // other statuses pass through unchanged.
      if (issue && (so.getStatus() == SOStatusConst.ESTIMATE.getId()
        || so.getStatus() == SOStatusConst.EXPIRED.getId())) {

        so.getSoFpo().setStatusId(SOStatusConst.ISSUED.getId());
        so.getSoFpo().setDateIssued(new Date());

      } else if (issue && so.getStatus() == SOStatusConst.ISSUED.getId()) {
        throw new FBException("The status of this Sales Order has already been issued.");
      }
      // if status is expired
      else if(so.getStatus()==SOStatusConst.EXPIRED.getId() && updateExpiredToEstimate) {
        so.getSoFpo().setStatusId(SOStatusConst.ESTIMATE.getId());
        //Update the expires date
        Calendar calendar = Calendar.getInstance();
        // New expiry is today plus the configured number of days, cut to midnight, e.g. 30 days
        // from the 10th at 15:00 gives the 40th day at 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, SystemPropertyConst.SO_EXPIRED_DAYS.getInt());
        DateUtil.setMidnight(calendar);
        so.getSoFpo().setDateExpired(calendar.getTime());
      }

      // default tax rate
      if (so.getSoFpo().getTaxRateId() <= 0) {
        if (PropertyUtil.isUs())
          so.setTaxRateId(1); //Tax Rate No Tax
        else
          so.setTaxRateId(0);//Tax Rate no tax
      }

      // save SO
      so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

      // pick creation mode: 1 unless the system property applies
      int pickCreation = 1;
      // Ordering only by SO forces mode 1; otherwise the system property picks the mode.
      if (!pickByOrderOnly)
        pickCreation = SystemPropertyConst.PICK_PICK_CREATION.getInt();

      Map<Date, Integer> pickHash = new HashMap<Date, Integer>();
      long destTagId = 0;
      int pickId = 0; // at first pick have not been created
      List<Integer> removePickIdList = new ArrayList<Integer>(); // list of picks that will be discarded during pick+item update

      // update the existing picks of an issued or in progress SO
      if (updatePick && !issue
        && (so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
          || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId())) {
        pickId = updateSoPicks(so, pickCreation, pickId, removePickIdList, originalSoNum);
      }

      // save all items for SO
      saveSoItems(so, issue, pickCreation, pickHash, destTagId, pickId, removePickIdList, updatePick);

      // finally save SO again after save all items
      so.setSoFpo(saveAndFireEvent(so.getSoFpo()));

      // with auto commit and existing picks, the picks are assigned instead of refreshing the status
      if ((issue || so.getSoFpo().getStatusId() == SOStatusConst.ISSUED.getId()
        || so.getSoFpo().getStatusId() == SOStatusConst.IN_PROGRESS.getId())
        && SystemPropertyConst.PICK_AUTO_COMMIT_SO.getBoolean()) {
        // Auto commit path: every pick of this SO is auto-assigned, so the status refresh is
        // skipped here and left to the assign and finish steps.
        List<PickFpo> pickFpos =
          getPickRepository().findByOrderIdAndOrderTypeId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
        if (!pickFpos.isEmpty()) {
          // auto assign (and optionally finish) the SO's picks
          for (PickFpo pickFpo : pickFpos) {
            logicPick.autoAssign(pickFpo.getId());
            if (SystemPropertyConst.PICK_AUTO_FULFILL_ORDERS.getBoolean())
              logicPick.autoFinish(pickFpo.getId());
          }
          so.setRefreshStatus(false);
        } else if (originalSoFpo == null || originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || so.isRefreshStatus() || !so.getDeletedSOItems().isEmpty()) {
          so.setRefreshStatus(false);
          updateStatus(so.getSoFpo(), 0, 0);
        }
      } else {
        // Status is recalculated only for a new SO, a status change, an explicit refresh request
        // or deleted items, and the refresh flag is cleared so it runs once.
        if (originalSoFpo == null || originalSoFpo.getStatusId() != so.getSoFpo().getStatusId()
          || so.isRefreshStatus() || !so.getDeletedSOItems().isEmpty()) {
          so.setRefreshStatus(false);
          updateStatus(so.getSoFpo(), 0, 0);
        }
      } // end if auto commit pickbySo

      logicPick.cleanUpPicks();

      // update receipt status
      if (issue || so.getSoFpo().getStatusId() >= SOStatusConst.ISSUED.getId()) {
        logicReceiving.updateRecieptDetails(so.getSoFpo().getId(), OrderTypeConst.SO.getId());
      }

      // update the unposted invoice record
      PostSoFpo postSo=getPostSoRepository().findUnPostedBySoId(so.getSoFpo().getId());
      logicAccounting.calculateInvoice(postSo);

      return so;

    } catch (FBException e) {
      FBLogger.error(e.getMessage(), e);
      throw e;
    } catch (FbiException e) {
      FBLogger.error(e.getMessage(), e);
      throw new FBException(e);
    }
  }

  @FbTransactional
  public SO updateSo(SO so, Boolean issue, Boolean pickByOrderOnly, MemoFpo[] memos, MemoFpo[] deletes, boolean updateExpiredToEstimate)
    throws FBException {
    // A null issue or pickByOrderOnly throws on unboxing; existing picks are always updated from
    // this entry point.
    SO newSo = updateSo(so, issue.booleanValue(), pickByOrderOnly.booleanValue(), true, updateExpiredToEstimate);
    int soId = newSo.getSoFpo().getId();
    //update memos
    logicMemo.updateMemos(memos, deletes, RecordTypeConst.SO, soId);
    //reload the so
    newSo = loadSO(soId, getEveModule());
    return newSo;
  }

  /**
   * Returns the id of the reused entered pick, or the pickId passed in when none is reused.
   */
  protected Integer updateSoPicks(SO so, int pickCreation, int pickId,
                               List<Integer> removePickIdList, String originalSoNum) {
    List<PickFpo> pickFpoList =
      getPickRepository().findByOrderIdAndOrderTypeId(so.getSoFpo().getId(), OrderTypeConst.SO.getId());

    // a single entered pick is saved again and reused for the SO's items
    if (pickFpoList.size() == 1 && pickFpoList.getFirst().getStatusId() == PickStatusConst.ENTERED.getId()) {
      PickFpo pickFpo = pickFpoList.getFirst();
      pickFpo = logicPick.saveAndFireEvent(pickFpo);
      pickFpoList.set(0, pickFpo);
      pickId = pickFpo.getId();
    }

    for (PickFpo pickFpo : pickFpoList) {
      // make sure this pick has only this SO in it
      boolean multiOrder = false;
      List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByPickId(pickFpo.getId());
      // Any item from another order, or from another SO, marks the pick as shared; a shared pick
      // is queued for removal instead of being edited to match this SO.
      for (PickItemFpo tempItem : pickItemFpoList) {
        if (tempItem.getOrderTypeId() != OrderTypeConst.SO.getId()
          || tempItem.getOrderId() != so.getSoFpo().getId()) {
          multiOrder = true;
          break;
        }
      }

      if (multiOrder) {
        removePickIdList.add(pickFpo.getId());
      } else {

        // update pick scheduled date only if pick creation is 1
        if (pickCreation == 1) {
          // Scheduled date follows the first ship date only when pick creation is 1; other modes
          // keep the pick's own date.
          pickFpo.setDateScheduled(so.getSoFpo().getDateFirstShip());
        }

        // When the SO number changed, the old number inside the pick number is swapped for the new
        // one, e.g. pick "S1001-2" becomes "S1050-2" when SO 1001 is renumbered 1050.
        if (originalSoNum != null && !so.getSoFpo().getNum().equals(originalSoNum)) {
          String updatedNum;
          updatedNum = pickFpo.getNum().replace(originalSoNum, so.getSoFpo().getNum());
          pickFpo.setNum(updatedNum);
        }

        pickFpo.setLocationGroupId(so.getSoFpo().getLocationGroupId());

        // update pick priority based on the system property
        if (SystemPropertyConst.PICK_UPDATE_PRIORITY_FROM_SO.getBoolean())
          pickFpo.setPriority(so.getSoFpo().getPriorityId());

        // update pick
        logicPick.saveAndFireEvent(pickFpo);
      }
    } // end for picks for each SO
    return pickId;
  }//updateSoPicks

}
