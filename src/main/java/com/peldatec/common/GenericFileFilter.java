/*
 * File filter usable with both Swing file choosers and java.io listing. It accepts directories and
 * files whose extension matches one of a fixed list, ignoring case. It also builds a chooser
 * description and can append the first listed extension to a path that lacks a matching one.
 */
package com.peldatec.common;

import com.peldatec.util.Util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class GenericFileFilter extends FileFilter implements java.io.FileFilter{
	private String description;    
    private String[] extensions;

    public GenericFileFilter(String ext, String description) {
        this(new String[] {ext}, description);
    }

    public GenericFileFilter(String[] exts, String description) {
    	String sep = "";
    	// Example: ("Text", {"txt", "csv"}) gives "Text (*.txt, *.csv)".
    	StringBuilder sb = new StringBuilder(description);
    	sb.append(" (");
    	for(String ext : exts) {
	        sb.append(sep).append("*.").append(ext);
	        sep = ", ";
        } // end for
    	this.description = sb.append(')').toString();

        extensions = new String[exts.length];
        System.arraycopy(exts, 0, extensions, 0, exts.length);
    }

    /**
     * Takes the text after the last dot, so "a.b.txt" gives "txt"; a name with no dot gives null,
     * which matches nothing.
     */
    public static String getExtension(String f) {
        int i = f.lastIndexOf('.');

        if (i < 0) { return null ; }
        return f.substring(i+1);
    }

    public boolean accept(File f) {
        if (f.isDirectory()) { return true; }

        return matches(getExtension(f.getName()));
    }

    private boolean matches(String ext) {
    	for(String extension : extensions) {
    		if(extension.equalsIgnoreCase(ext)) {
    			return true ;
    		} // end if
    	} // end for
	    return false;
    }

    /**
     * Requires at least one extension in the list.
     */
    public String getDefaultExtension() {
    	return extensions[0] ;
    }
    
    public String appendDefaultExtension(String path) {
    	String ext = getExtension(path) ;
    	
    	// A path ending in a dot gets the extension without another dot: with default "csv",
    	// "report." becomes "report.csv".
    	if(ext != null && Util.isEmpty(ext)) {
    		return path + getDefaultExtension();
    	} // end if
    	else if(ext == null || !matches(ext)) {
    		return path + "." + getDefaultExtension() ;
    	} // end if
    	
    	return path ;
    }
    public File appendDefaultExtension(File f) {
    	return new File(appendDefaultExtension(f.getPath())) ;
    }
    
    //Description of filter used to display on file chooser
    public String getDescription() {
        return description;
    }
}
