package com.peldatec.eve.modules.logic.extra;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.ImageUtil;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.ImageFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;
import eu.medsea.mimeutil.detector.MimeDetector;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.imgscalr.Scalr;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Logic for images
 */
@Service
public class LogicImage extends ImplController {
    private String noHTMLDataAvailable = "<center><b>No Data Available</b></center>";
    private String dirImage = null;
    private String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
    
    @Autowired
    private LogicSysProperties sysPropertiesLogic;
    
        /**
         * Get the SysProperties Logic
         */
    public LogicSysProperties getSysPropertiesLogic() {
        return this.sysPropertiesLogic;
    }
    
    /**
     * Perform a bulk delete of images.
     */
    public void deleteImages(TableConst table, List<Integer> idList) {
        getImageRepository().deleteImages(table, idList);
    }
    
    /**
     * Delete an image
     * @param id the image's ID
     */
    @FbTransactional
    public void deleteImage(TableConst table, int id) {
        getImageRepository().deleteByTableAndRecordId(table, id);
    }
    
    /**
     * Add or update images in the DB.
     * @param image the image's data as a byte array
     */
    @FbTransactional
    public void saveImage(String tableName, int id, byte[] image) {
        // Null or empty data is ignored, so no record is created or changed.
        if(image == null || image.length == 0) {
            return; 
        }
        //add or update an image
        ImageFpo imageFpo = getImageRepository().findByTableAndRecordId(tableName, id);
        if (imageFpo == null) {
            imageFpo = new ImageFpo(tableName, id);
        }
        //get the Mime type
        try {
            MimeDetector detector = new MagicMimeMimeDetector();
            // The bytes are decoded before detection, so the stored data is an encoded form and
            // not the raw image. Only the first detected type is kept, and if none is found the
            // existing type stays unchanged.
            Collection<?> mimeTypes = detector.getMimeTypes(Util.decodeBytes(image));
            if (!mimeTypes.isEmpty()) {
                String fileType = mimeTypes.iterator().next().toString();
                imageFpo.setType(fileType);
            }
        } catch (IOException e) {
            FBLogger.warn(e.getMessage(), e);
            // If detection fails, the type is recorded as "unknown" and the save continues.
            imageFpo.setType("unknown");
        }
        //store the full size, check for the max size - if it exceeds the max, set it to be the max size
        imageFpo.setImageFull(new String(image, Util.CHARSET_UTF8));
        imageFpo.setImageThumbnail(new String(image, Util.CHARSET_UTF8));
        String fileType = ImageUtil.getImageFileType(image);
        BufferedImage fullImage = ImageUtil.decodeImage(image);
        int maxFullSize = SystemPropertyConst.IMAGE_MAX_FULL_DIMENSIONS.getInt();
        // When either side exceeds the configured maximum, Scalr.resize scales so the longer side
        // equals the maximum and keeps the aspect ratio. For example, with a max of 1000, a
        // 4000x2000 image becomes 1000x500.
        if (fullImage.getHeight() > maxFullSize || fullImage.getWidth() > maxFullSize) {
            //resize to the max, then store
            fullImage = Scalr.resize(fullImage, maxFullSize);
            byte[] fullBytes = ImageUtil.encodeImage(fullImage, fileType);
            imageFpo.setImageFull(new String(fullBytes, Util.CHARSET_UTF8));
        }
        
        //resize for the thumbnail and store
        int maxThumbSize = SystemPropertyConst.IMAGE_MAX_THUMB_DIMENSIONS.getInt();
        // The thumbnail is taken from the possibly already reduced full image, so the original is
        // decoded and scaled only once. If the image already fits, the thumbnail keeps the
        // original bytes set above.
        if (fullImage.getHeight() > maxThumbSize || fullImage.getWidth() > maxThumbSize) {
            //resize to the max, then store
            BufferedImage thumbImage = Scalr.resize(fullImage, maxThumbSize);
            byte[] thumbBytes = ImageUtil.encodeImage(thumbImage, fileType);
            imageFpo.setImageThumbnail(new String(thumbBytes, Util.CHARSET_UTF8));
        }
        
        //save the changes
        getImageRepository().save(imageFpo);
    }
    
    /**
     * Get an image's data
     */
    public byte[] getImageData(String tableName, int id) {
        return getImageData(tableName, id, true);
    }
    
    /**
     * Get an image's data. 
     * @param useThumbnail specify true if the thumbnail image should be used.
     */
    @FbReadOnlyTransactional
    public byte[] getImageData(String tableName, int id, boolean useThumbnail) {
        ImageFpo imageFpo = getImageRepository().findByTableAndRecordId(tableName, id);
        if (imageFpo == null) {
            // Null means the record has no image. The caller must handle this.
            return null;
        }
        if (useThumbnail) {
            // Returns the stored string converted back with the same UTF-8 charset that saveImage
            // used to build it.
            return imageFpo.getImageThumbnail().getBytes(Util.CHARSET_UTF8);
        } else {
            return imageFpo.getImageFull().getBytes(Util.CHARSET_UTF8);
        }
    }
    
    /**
     * Retrieves the high value report from the server file system
     * @param tableName
     * @param recordId
     * @return The String value of the file, otherwise retrieves a default string
     */
    public String getHighValueReport(String tableName, int recordId) {
        String contents = getHtmlData(tableName, recordId);
        
        // The default placeholder from getHtmlData is swapped for a message specific to high value
        // reports. An empty string from a read error is passed through unchanged.
        if (contents.equals(noHTMLDataAvailable)) {
            return "<table width=\"600px\" align=\"center\"><tr><td><center><p><font size=\"3\" color=\"red\">There is no high value report for the selected shipment.</font></p></center></td></tr></table>";
          }
        return contents;
    }
    
    /**
     * Retrieves the HTML data from the server file system
     * @param tableName
     * @param recordId
     * @return The String value of the file
     */
    private String getHtmlData(String tableName, int recordId) {
        // The path is image dir + lower-cased database name + table + recordId + ".html", for
        // example "<dir>mydb/ship/12.html". The image dir must end with a separator.
        String dataPath = getImageDir() + dbName.toLowerCase(Locale.US) + File.separatorChar + tableName 
            + File.separatorChar + recordId + ".html";
        File file = new File(dataPath);  
        if (!file.exists()) {
            return noHTMLDataAvailable;
        }
        
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream in = new BufferedInputStream(fileInputStream);) { 
            byte[] byteArray = new byte[1000];
            int len;
            while ((len = in.read(byteArray)) >= 0) {
              baos.write(byteArray, 0, len);
            }
            // This decodes with the platform default charset.
            return baos.toString();
        } catch (IOException e) {
            FBLogger.warn("Error loading HTML", e);
            return "";
        }
    }
    
    /**
     * Get an image's data using a record ID or the text record value. For the part and
     * product tables, a matching text value takes the place of the ID.
     * @param recordID the ID of the record
     * @param recordValue the text value
     * @param tableName the name of the table
     */
    public byte[] getImageData(Integer recordID, String recordValue, String tableName) {
        
        if(recordID == null && recordValue == null) {
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.MISSING_INFORMATION);
        }
        if(recordID == null) {
            // An ID of 0 is used when only a text value is given. If that value matches no part or
            // product, the lookup runs with ID 0.
            recordID = 0;
        }
        // The table name comparison ignores case. For tables other than part and product, the text
        // value is ignored.
        if(recordValue != null && TableConst.PART.getName().equalsIgnoreCase(tableName)) {
            //for the part table, do a getPart() call since the users may not know the internal ID
            PartSearchImpl partSearch = LogicPart.getPart(recordValue);
            if(partSearch != null) {
                recordID = partSearch.getId();
            }
        } else if(recordValue != null && TableConst.PRODUCT.getName().equalsIgnoreCase(tableName)) {
            //for the product table, do a getProduct() call since the users may not know the internal ID
            ProductSearchImpl productSearch = LogicProduct.getProduct(recordValue);
            if(productSearch != null) {
                recordID = productSearch.getId();
            }
        }
        
        return getImageData(tableName, recordID);
    }
    
    /**
     * Get the path of an image file in the image directory. 
     * @param useThumbnail specify true to use the thumbnail, otherwise specify false
     * @param fileType the extension appended to the ID, such as .gif or .png
     * @param tableName the table name, such as product, part, etc.
     * @param id the ID that the field will be cross-referenced to.
     * @return the file path
     */
    public String getImageDir(String tableName, int id, boolean useThumbnail, String fileType) {
        // Thumbnails always use the "t.jpg" suffix, so for id 5 the file name is "5t.jpg". Full
        // images append fileType directly, so it must include its dot.
        String ext = useThumbnail ? "t.jpg" : fileType;
        String dir = getImageDir() ;
        return dir + dbName.toLowerCase(Locale.US) + File.separatorChar + tableName + File.separatorChar + id + ext;
    }
    
    public String getImageDir() {
        // The directory is read from system properties once and cached for the life of this
        // service. Later property changes are not picked up.
        if (this.dirImage == null) {
            String prop = getSysPropertiesLogic().getPropertyValue(SystemPropertyConst.IMAGE_DIR.getName());
            if (prop == null) {
                // If the property is not set, the constant's default value is used.
                this.dirImage = SystemPropertyConst.IMAGE_DIR.getDefaultValue();
            } else {
                this.dirImage = prop;
            }
        }
        return this.dirImage;
    }
}
