package com.peldatec.common.data.accounting;

import com.jdc.components.TableRowData;

import java.io.Serializable;

/**
 * One progress row for an import or export table. The status text is derived in setDone from the
 * counts and the done flag.
 */
public class ProgressInfoRowData implements TableRowData, Serializable {

	/**
	 * This is the name or description of what is going on. Ie Import Bank
	 * Accounts
	 */
	private String label = "";

	/**
	 * This indicates how many of the total have completed successfully.
	 */
	private int numSuccessful = 0;

	/**
	 * This is the total number possible
	 */
	private int numPossible = 0;

	/**
	 * True if the process is finished either successfully or unsuccessfully
	 */
	private boolean done = false;

	/**
	 * This is a string representation of the progress, or error messages or
	 * done.
	 */
	private String status = "";

	/**
	 * The running Text
	 */
	private String runningText;

	/**
	 * Import view columns leave out numPossible. Export and any unknown view show all four.
	 */
	public static final int VIEW_IMPORT = 1;
	public static final int VIEW_EXPORT = 2;

	public ProgressInfoRowData() {
	}

	/**
	 * Creates a new ProgressInfoRowData
	 * 
	 * @param label
	 * @param numSuccessful
	 * @param numPossible
	 * @param done
	 * @param runningText
	 */
	public ProgressInfoRowData(String label, int numSuccessful, int numPossible, boolean done, String runningText) {
		super();
		this.label = label;
		this.numSuccessful = numSuccessful;
		this.numPossible = numPossible;
		// runningText is set before setDone, because setDone copies it into status while still
		// running.
		this.runningText = runningText;
		this.setDone(done);
	}

	/**
	 * Expects at least four elements: String, Integer, Integer, String. Another type throws
	 * ClassCastException. The done flag is not changed here.
	 */
	public void setData(Object[] data) {
		label = (String) data[0];
		numSuccessful = ((Integer) data[1]).intValue();

		numPossible = ((Integer) data[2]).intValue();
		status = (String) data[3];
	}

	public Object[] getData(int view) {
		if (view == VIEW_IMPORT) {
			return getImportData();
		} else if (view == VIEW_EXPORT) {
			return getData();
		}
		// Any view code that is not recognised falls back to the full four-column row.
		return getData();
	}

	public Object[] getData() {
		return new Object[] { label, numSuccessful, numPossible, status };
	}

	public Object[] getImportData() {
		return new Object[] { label, numSuccessful, status };
	}

	/**
	 * Every row reports the same ID, -1.
	 */
	public int getID() {
		return -1;
	}

	/**
	 * Rows are read-only; cell edits are ignored.
	 */
	public void setValueAt(int column, Object data) {
	}

	public void setValueAt(int view, int column, Object data) {
	}

	/**
	 * @return Returns the description.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            The description to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return Returns the numSuccessful.
	 */
	public int getNumSuccessful() {
		return numSuccessful;
	}

	/**
	 * @param numSuccessful
	 *            The numSuccessful to set.
	 */
	public void setNumSuccessful(int numSuccessful) {
		this.numSuccessful = numSuccessful;
	}

	/**
	 * @return Returns the numPossible.
	 */
	public int getNumPossible() {
		return numPossible;
	}

	/**
	 * @param numPossible
	 *            The numPossible to set.
	 */
	public void setNumPossible(int numPossible) {
		this.numPossible = numPossible;
	}

	/**
	 * @return Returns the status.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return Returns the done.
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @param done
	 *            The done to set.
	 */
	public void setDone(boolean done) {
		this.done = done;
		if (done) {
			// With zero possible items, a finished run is always "Done". Otherwise it is "Error"
			// unless every item succeeded, e.g. 3 of 4 gives "Error".
			if (this.numPossible > 0) {
				if (this.numSuccessful == numPossible) {
					this.status = "Done";
				} else {
					this.status = "Error";
				}
			} else {
				this.status = "Done";
			}
		} else {
			// While running with nothing counted yet, status is blank rather than showing
			// runningText.
			if (numPossible > 0) {
				this.status = runningText;
			} else {
				this.status = "";
			}
		}
	}

	/**
	 * @return true if the import ended in an error, else false.
	 */
	public boolean hasError() {
		// Same rule as the "Error" status in setDone, but computed from the current fields, so it
		// can differ from a status set earlier.
		return done && (numPossible > 0 && numSuccessful != numPossible);
	}
}
