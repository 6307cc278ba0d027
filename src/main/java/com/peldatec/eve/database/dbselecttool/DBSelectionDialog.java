package com.peldatec.eve.database.dbselecttool;

import com.peldatec.eve.Eve;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.jdc.help.HelpManager;

import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;

/**
 * <p>
 * The server options (database list, server settings, licence keys and restore) opened from the
 * server window's Tools menu. It is the server administration window
 * {@link com.peldatec.eve.database.DBSelectionDialog} shown in dialog mode for the running server.
 * </p>
 * <p>
 * That window is a frame and cannot be modal; when this one is created modal, setVisible(true)
 * returns only once the window is closed, as a modal dialog's does. Events keep being dispatched
 * meanwhile, so the owner can bring the open window to the front.
 * </p>
 */
public class DBSelectionDialog extends com.peldatec.eve.database.DBSelectionDialog
{
   private final boolean modal;
   /** The loop setVisible(true) waits in while a modal window is shown; null otherwise. */
   private SecondaryLoop modalLoop;

   /**
    * @param owner       the server window the options are opened from
    * @param modal       true to have setVisible(true) wait until the window is closed
    * @param helpManager the help of the server window; the window's Help button opens the online
    *                    help, so it is not used here
    */
   public DBSelectionDialog(Frame owner, boolean modal, HelpManager helpManager)
   {
      super(MODE_DIALOG, SpringFactoryEve.getBean(Eve.class));
      this.modal = modal;
   }

   @Override
   public void setVisible(boolean visible)
   {
      super.setVisible(visible);
      if (visible)
      {
         if (modal && modalLoop == null)
         {
            modalLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            modalLoop.enter();
         }
      }
      else if (modalLoop != null)
      {
         // Hiding the window (OK, Cancel or closing it) lets the waiting setVisible(true) return.
         SecondaryLoop loop = modalLoop;
         modalLoop = null;
         loop.exit();
      }
   }
}
