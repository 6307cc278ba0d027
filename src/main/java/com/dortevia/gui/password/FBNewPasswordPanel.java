/*
 * Lays out two password fields above a panel of requirement labels and keeps the labels in step
 * with what is typed. One document listener on both fields reruns every requirement on each
 * change, so rules that compare the password with its confirmation update when either field
 * changes. The requirement list and the label list are parallel, and setValidators rebuilds both
 * together. validatePasswordText runs the same rules for the final check without looking at the
 * labels.
 */
package com.dortevia.gui.password;

import com.dortevia.gui.textfield.FBPasswordField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Entry of a new password: the password, its confirmation, and below them the requirements it must
 * meet, each marked green with a check when met and red with a cross when not, as the user types.
 */
public class FBNewPasswordPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Color MET_COLOR = new Color(0, 128, 0);
    private static final Color NOT_MET_COLOR = new Color(192, 0, 0);

    private final FBPasswordField txtPassword = new FBPasswordField();
    private final FBPasswordField txtConfirmPassword = new FBPasswordField();
    private final JPanel pnlRequirements = new JPanel(new GridBagLayout());
    /**
     * Parallel to requirementLabels: index i in one list belongs to index i in the other, which
     * updateRequirements relies on when it pairs them.
     */
    private final List<FBPasswordRequirement> requirements = new ArrayList<>();
    private final List<JLabel> requirementLabels = new ArrayList<>();

    public FBNewPasswordPanel() {
        super(new GridBagLayout());
        txtPassword.setName("txtPassword");
        txtConfirmPassword.setName("txtConfirmPassword");
        pnlRequirements.setOpaque(false);

        add(new JLabel("Password:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(txtPassword, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(new JLabel("Confirm Password:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(txtConfirmPassword, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Spans both grid columns and takes all extra vertical space (weighty 1), so the fields
        // stay at the top and the requirement list grows below them.
        add(pnlRequirements, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Insert, remove and attribute changes all rerun the check, so typing, deleting and
        // pasting all update the marks at once.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateRequirements();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateRequirements();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateRequirements();
            }
        };
        txtPassword.getDocument().addDocumentListener(listener);
        // The confirmation field gets the same listener because a rule may compare the two texts,
        // such as requiring them to be equal.
        txtConfirmPassword.getDocument().addDocumentListener(listener);
    }

    /**
     * Replaces the requirements the password must meet and lists them.
     */
    public void setValidators(FBPasswordRequirement[] validators) {
        // Both lists and the shown labels are cleared together, so an old label never stays on
        // screen or gets paired with a new requirement.
        requirements.clear();
        requirementLabels.clear();
        pnlRequirements.removeAll();
        // A null array leaves no requirements, and then validatePasswordText returns true for any
        // text.
        if (validators != null) {
            for (FBPasswordRequirement requirement : validators) {
                JLabel label = new JLabel();
                requirements.add(requirement);
                requirementLabels.add(label);
                // gridy is the new label's index, so the labels stack in array order one per grid
                // row; the third requirement goes to row 2.
                pnlRequirements.add(label, new GridBagConstraints(0, requirementLabels.size() - 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
            }
        }
        // Gives the new labels their text and colour right away, before any typing, so with both
        // fields empty each label already shows whether empty input meets it.
        updateRequirements();
        // Labels added after the panel was laid out need revalidate and repaint before they
        // appear.
        pnlRequirements.revalidate();
        pnlRequirements.repaint();
    }

    /**
     * Whether the password entered meets every requirement.
     */
    public boolean validatePasswordText() {
        String password = new String(txtPassword.getPassword());
        String confirmPassword = new String(txtConfirmPassword.getPassword());
        for (FBPasswordRequirement requirement : requirements) {
            if (!requirement.isMet(password, confirmPassword)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The password field takes the focus asked of the panel.
     */
    @Override
    public boolean requestFocusInWindow() {
        return txtPassword.requestFocusInWindow();
    }

    private void updateRequirements() {
        String password = new String(txtPassword.getPassword());
        String confirmPassword = new String(txtConfirmPassword.getPassword());
        for (int i = 0; i < requirements.size(); i++) {
            boolean met = requirements.get(i).isMet(password, confirmPassword);
            JLabel label = requirementLabels.get(i);
            label.setText((met ? "\u2714" : "\u2718") + requirements.get(i).getDescription());
            label.setForeground(met ? MET_COLOR : NOT_MET_COLOR);
        }
    }
}
