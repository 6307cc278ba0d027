/*
 * Answers client requests for a record's image and stores images sent by clients, leaving the work
 * to the LogicImage supplied at construction. getImage reads the record ID, part number, product
 * number and table name from the request and fetches a map from the logic. putImage then copies
 * that map into the response. update unpacks flags, thumbnail size and two byte arrays from an
 * event for the logic; getImageDir and getImageData pass straight through.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.dortevia.util.annotation.ClientCalled;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class ImageModule extends EVEModule implements ImageModuleConst
{
    public static final String METHOD_GET_IMAGE = "getImage";
	private LogicImage imageLogic;

	// Runs once when the class loads, registering the per-table width, height and save settings
	// and the image directory in the inherited sysPropertyNames map, each under a key equal to its
	// value.
	static
	{
		sysPropertyNames.put("ImageModule.Company.width", "ImageModule.Company.width");
		sysPropertyNames.put("ImageModule.Company.height", "ImageModule.Company.height");
		sysPropertyNames.put("ImageModule.Company.save", "ImageModule.Company.save");
		sysPropertyNames.put("ImageModule.Part.width", "ImageModule.Part.width");
		sysPropertyNames.put("ImageModule.Part.height", "ImageModule.Part.height");
		sysPropertyNames.put("ImageModule.Part.save", "ImageModule.Part.save");
		sysPropertyNames.put("ImageModule.Product.width", "ImageModule.Product.width");
		sysPropertyNames.put("ImageModule.Product.height", "ImageModule.Product.height");
		sysPropertyNames.put("ImageModule.Product.save", "ImageModule.Product.save");
		sysPropertyNames.put("imageDir", "imageDir");
	}

    protected String[] getHandlerNames()
    {
        return new String[] { METHOD_GET_IMAGE };
    }


    public ImageModule(LogicImage imageLogic)
	{
		this.imageLogic = imageLogic;
	}

	/**
     * Return the name of this module.
     */
    public String getModuleName()
    {
        return "Image";
    }

    public String[] getAccessList()
    {
        return new String[0];
    }


    @ClientCalled
    public EVEvent getImage(EVEvent aEv)
    {
        // The response swaps the request's source and destination, so it goes back to the sender.
        EVEvent ev = new EVEventImpl(aEv.getDestination(), aEv.getSource(), 102, 1);

		Integer recordID = aEv.getIntValue("recordID");
		String partNum = aEv.getString("part.num");
		String productNum = aEv.getString("product.num");
		String tableName = aEv.getString("tableName");
		Map<String, Object> map = imageLogic.getImage(recordID, partNum, productNum, tableName);
        putImage(ev, map);
        return ev;
    }


    // Returns false without calling the logic when either byte array can't be read; otherwise it
    // returns the logic's own result.
    public boolean update(EVEvent aEv, String tableName, int id)
    {
		boolean imageFlag = aEv.getBoolean("imageFlag");
        boolean upToDate = aEv.getBoolean("imageUpToDate");
        boolean saveImage = aEv.getBoolean("saveImage");
        int tWidth = aEv.getInt("tWidth");
        int tHeight = aEv.getInt("tHeight");
        byte[] myImage, imagethumb;

        try
        {
            myImage = aEv.getBytes("image");
            imagethumb = aEv.getBytes("thumbnail");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

		return imageLogic.update(tableName, id, saveImage, myImage, imagethumb, tWidth, tHeight, imageFlag, upToDate);
    }


    // Returns false and leaves the event untouched when the map is null. Otherwise the sizes and
    // saveImage are always copied, but the image and thumbnail bytes, plus loadImage=true, are
    // added only when a thumbnail is present, so loadImage appears only alongside bytes.
    public boolean putImage(EVEvent ev, Map<String, Object> rtn)
	{
		if (rtn != null)
		{
			// The map must hold Integer sizes and a Boolean saveImage, or these casts throw.
			ev.add("tHeight", (Integer)rtn.get("tHeight"));
			ev.add("tWidth", (Integer)rtn.get("tWidth"));
			ev.add("saveImage", (Boolean)rtn.get("saveImage"));
			if (rtn.get("thumbnail") != null)
			{
				ev.addEncodedBytes("thumbnail", (byte[]) rtn.get("thumbnail"));
				ev.addEncodedBytes("image", (byte[]) rtn.get("image"));
				ev.add("loadImage", true);
			}
			return true;
		}

		return false;
    }


    public String getImageDir(String tableName, int id, boolean thumbnail)
	{
		return imageLogic.getImageDir(tableName, id, thumbnail);
	}

	public byte[] getImageData(String tableName, int id, boolean thumbnail)
	{
		return imageLogic.getImageData(tableName, id, thumbnail);
	}
}
