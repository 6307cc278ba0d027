package com.peldatec.common.data.util;

import com.dortevia.fbdata.misc.CalCategoryFpo;

import java.util.ArrayList;
import java.util.List;

public class NameResolver {

    /**
     * Gets a unique category name.
     *
     * @param categories Existing category list
     * @param name Name to base uniqueness off of
     * @param pID Parent ID of the category
     * @param cID ID of the item being added
     * @return a unique category name
     */
    public static String getUniqueCategoryName(final List<CalCategoryFpo> categories, final String name, final Integer pID, final Integer cID){
        final List<String> possibleSame = new ArrayList<>();
        boolean foundMatch = false;

        for (final CalCategoryFpo category : categories) {
                // Substring match gathers numbered variants such as "Tools (2)" for a base name of
                // "Tools".
                if (category.getName().contains(name)) {
                    // Only siblings under the same parent count, and the category being edited is
                    // excluded; a null pID or cID throws here.
                    if(category.getParentID() != null && category.getParentID().intValue() == pID.intValue()){
                        if(category.getId() != cID.intValue()) {
                            // A suffix is needed only when a sibling matches the name exactly,
                            // ignoring case; otherwise the name is returned unchanged.
                            if (category.getName().equalsIgnoreCase(name)) {
                                foundMatch = true;
                            }
                            possibleSame.add(category.getName());
                        }
                    }
                }
        }

        if (!foundMatch) {
            return name;
        }

        final int appendValue = checkName(possibleSame);
        // E.g. siblings "Tools" and "Tools (3)" give "Tools (4)".
        final StringBuilder uniqueName = new StringBuilder(name).append(" (").append(appendValue).append(")");

        return uniqueName.toString();
    }

    /**
     * Method to check for a previous naming format.
     *
     * @param names Names of the items on the list.
     * @return The value to be appended.
     */
    protected static int checkName(final List<String> names){
        // Numbering starts at 2 so the first duplicate becomes "Name (2)".
        int count = 2;
        for(final String name : names){
            final String[] splitName = name.split(" ");
            final String split = splitName[splitName.length - 1];

            // An empty name or one ending in a space throws here, since the last token is empty.
            if(split.charAt(0) == '(' && split.lastIndexOf(')') > 0){
                // A token starting with "(" but with no ")" is skipped.
                final String numValue = split.substring(1, split.lastIndexOf(')'));
                int value = 0;

                try{
                    value = Integer.valueOf(numValue);
                    // The result is always one past the highest number found, never lower than 2.
                    if(value >= count){
                        count = value + 1;
                    }
                }catch(final NumberFormatException e){
                    //normal, just wasn't a number with the parentheses
                }
            }
        }

        return count;
    }
}
