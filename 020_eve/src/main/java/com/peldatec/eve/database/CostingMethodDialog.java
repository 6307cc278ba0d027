/*
 * Modal dialog that asks the user to pick one of four costing methods (average, standard, FIFO or
 * LIFO) through radio buttons that share one ButtonGroup. Average starts selected. OK clears the
 * cancelled flag and closes the dialog, while Cancel or closing the window leaves the flag true. A
 * caller shows the dialog, which blocks until it closes, then checks isCancelled before reading
 * getCostingMethod, which maps the selected button to a CostingMethodConst name. When
 * PropertyUtil.isAu() is true, the LIFO option is hidden.
 */
package com.peldatec.eve.database;

import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.util.PropertyUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class CostingMethodDialog extends JDialog {
    /**
     * Starts true, so any way of closing except OK, including the window's close button, reports
     * the dialog as cancelled.
     */
    private boolean cancelled = true;

    public CostingMethodDialog() {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until
        // closeDialog hides it.
        super(UtilGui.getParentFrame(), true);
        initComponents();
        // Makes Enter press OK; btnOk is created inside initComponents, so this call has to come
        // after it.
        getRootPane().setDefaultButton(btnOk);
        // The button stays in the group but cannot be clicked, and because Average is preselected,
        // LIFO cannot become selected from the UI.
        if (PropertyUtil.isAu()) {
            rbnLifo.setVisible(false);
        }
    }

    /**
     * Checks the buttons in a fixed order and returns the name of the first selected one, or null
     * if none is selected.
     */
    public String getCostingMethod() {
        if (rbnAverage.isSelected()) {
            return CostingMethodConst.CM_AVG.getName();
        }
        if (rbnStandard.isSelected()) {
            return CostingMethodConst.CM_STANDARD.getName();
        }
        if (rbnFifo.isSelected()) {
            return CostingMethodConst.CM_FIFO.getName();
        }
        if (rbnLifo.isSelected()) {
            return CostingMethodConst.CM_LIFO.getName();
        }
        return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void btnOkActionPerformed() {
        // Set before closing so that a caller reading isCancelled after the modal call returns
        // sees false.
        cancelled = false;
        closeDialog();
    }

    private void btnCancelActionPerformed() {
        closeDialog();
    }

    private void closeDialog() {
        // Hiding the dialog releases the blocked modal call, and dispose then frees its window
        // resources.
        setVisible(false);
        dispose();
    }

    /**
     * Stacks an instruction label and four radio rows in one GridBagLayout column, with the OK and
     * Cancel row placed at the bottom.
     */
    private void initComponents() {
        JPanel dialogPane = new JPanel();
        JPanel pnlContent = new JPanel();
        JLabel lblStepInstructions = new JLabel();
        rbnAverage = new JRadioButton();
        rbnStandard = new JRadioButton();
        rbnFifo = new JRadioButton();
        rbnLifo = new JRadioButton();
        JPanel pnlButtons = new JPanel();
        btnOk = new JButton();
        JButton btnCancel = new JButton();

        setTitle("Costing Method");
        setName("this");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.setName("dialogPane");
        dialogPane.setLayout(new BorderLayout());

        pnlContent.setName("pnlContent");
        // Only the trailing empty sixth row has a nonzero row weight, so it takes the extra height
        // and keeps the options packed at the top.
        pnlContent.setLayout(new GridBagLayout());
        ((GridBagLayout)pnlContent.getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0};
        ((GridBagLayout)pnlContent.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

        lblStepInstructions.setText("<html><font face=Tahoma size=3><font color=red><b>This setting cannot be changed once this wizard is complete </b></font><br/><br/>Specify the costing method for your company:</font></html>");
        lblStepInstructions.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblStepInstructions.setName("lblStepInstructions");
        pnlContent.add(lblStepInstructions,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

        rbnAverage.setText("<html><b>Average Costing</b>: The weighted average of current inventory will be used to debit the Cost of Goods Sold account.</html>");
        // The preselection means getCostingMethod returns the average name if the user presses OK
        // without choosing.
        rbnAverage.setSelected(true);
        rbnAverage.setName("rbnAverage");
        pnlContent.add(rbnAverage,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 0), 0, 0));

        rbnStandard.setText("<html><b>Standard Costing</b>: The specified Standard Cost of a part will be used to debit the Cost of Goods Sold account.  Variances will be reflected in a Cost Variance account.</html>");
        rbnStandard.setName("rbnStandard");
        pnlContent.add(rbnStandard,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 0), 0, 0));

        rbnFifo.setText("<html><b>FIFO Costing</b>: First In, First Out: When goods are sold, the value of the oldest inventory will be used to debit the Cost of Goods Sold account.</html>");
        rbnFifo.setName("rbnFifo");
        pnlContent.add(rbnFifo,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 0), 0, 0));

        rbnLifo.setText("<html><b>LIFO Costing</b>: Last In, First Out: When goods are sold, the value of the newest inventory will be used to debit the Cost of Goods Sold account.</html>");
        rbnLifo.setName("rbnLifo");
        pnlContent.add(rbnLifo,
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 0, 0), 0, 0));
        dialogPane.add(pnlContent, BorderLayout.CENTER);

        pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
        pnlButtons.setName("pnlButtons");
        // Column 0 has weight 1.0 and takes all the spare width, which pushes OK (at least 85 px
        // wide) and Cancel (at least 80 px) to the right edge.
        pnlButtons.setLayout(new GridBagLayout());
        ((GridBagLayout)pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
        ((GridBagLayout)pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

        btnOk.setText("OK");
        btnOk.setName("btnOk");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnOkActionPerformed();
            }
        });
        pnlButtons.add(btnOk,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 5), 0, 0));

        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnCancelActionPerformed();
            }
        });
        pnlButtons.add(btnCancel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        dialogPane.add(pnlButtons, BorderLayout.SOUTH);
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Uses a fixed 465×450 size rather than packing to content, then centers the dialog over
        // the owner frame.
        setSize(465, 450);
        setLocationRelativeTo(getOwner());

        // Grouping makes the four buttons mutually exclusive, so selecting one clears the others
        // and getCostingMethod sees a single selection.
        ButtonGroup costingMethodGroup = new ButtonGroup();
        costingMethodGroup.add(rbnAverage);
        costingMethodGroup.add(rbnStandard);
        costingMethodGroup.add(rbnFifo);
        costingMethodGroup.add(rbnLifo);
    }

    /**
     * These are assigned only in initComponents, so they are null until the constructor has called
     * it.
     */
    private JRadioButton rbnAverage;
    private JRadioButton rbnStandard;
    private JRadioButton rbnFifo;
    private JRadioButton rbnLifo;
    private JButton btnOk;
}
