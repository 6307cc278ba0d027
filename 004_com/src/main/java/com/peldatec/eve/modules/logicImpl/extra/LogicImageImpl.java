/*
 * Stores and serves record images as JPEG files on disk, with one full-size file and one thumbnail
 * for each table name and record id. Each read, write and delete gets its path from getImageDir,
 * which rejects any path that normalizes outside the per-database base directory. The thumbnail
 * size and the save-full-image flag for each table are kept as "ImageModule.<table>.*" system
 * properties; saveFile and putImage read them and the multi-argument update writes them. getImage
 * turns a part or product number into a record id with SQL lookups, then hands off to putImage,
 * which puts both images and those settings into one map.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.util.ImageUtil;
import com.peldatec.util.Util;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Logic for image module
 */
public class LogicImageImpl implements LogicImage {

    /**
     * Source of the image directory and of the ImageModule properties; updateSysProperties also
     * writes through it.
     */
    private LogicSysProperties sysPropertiesLogic;
    /**
     * Cached on the first getImageDir() call and never refreshed, so this instance does not see a
     * later change to "imageDir".
     */
    private String dirImage = null;
    /**
     * Read once at construction and used lower-cased as a path segment under the image directory.
     */
    private String dbName = null;

    /**
     * Only getImage uses this, to run its part and product lookups.
     */
    private EVETransactionManager eveTransactionManager;

    public LogicImageImpl(LogicSysProperties sysPropertiesLogic, EVETransactionManager etm) {
        this.sysPropertiesLogic = sysPropertiesLogic;
        eveTransactionManager = etm;
        dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
    }

    /**
     * Delete image for table id
     */
    @Override
    public void deleteImage(final String tableName, final int id) {
        // The thumbnail is removed first, then the full-size file; each is removed only if
        // present, and the delete result is ignored, so missing files raise nothing.
        File f = getFileFor(tableName, id, true);
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        f = getFileFor(tableName, id, false);
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }


    /**
     * @param is
     * @param tableName
     * @param id
     * @param fullSize
     * @return Boolean
     */
    @Override
    public Boolean saveFile(InputStream is, final String tableName, final int id,
                            boolean fullSize) {
        BufferedImage thumbnailImage;

        try {
            // Only the thumbnail's parent is created, but the full-size file is written to the
            // same table directory, so one mkdirs covers both.
            File f = getFileFor(tableName, id, true);
            //noinspection ResultOfMethodCallIgnored
            f.getParentFile().mkdirs();
            BufferedImage fullImage = ImageIO.read(is);

            String widthProp = getProperty(tableName, ".width");
            // A missing property falls back to 125; a non-numeric value throws
            // NumberFormatException, which the IOException handler below does not catch.
            int width = widthProp == null ? 125 : Integer.parseInt(widthProp);
            String heightProp = getProperty(tableName, ".height");
            int height = heightProp == null ? 125 : Integer.parseInt(heightProp);
            thumbnailImage = ImageUtil.scaleImage(fullImage, width, height, false);

            FileOutputStream out = new FileOutputStream(f);
            ImageIO.write(thumbnailImage, "jpg", out);
            out.close();
            // When fullSize is false, any existing full-size file is left untouched.
            if (fullSize) {
                f = getFileFor(tableName, id, false);
                out = new FileOutputStream(f);

                // Each side is capped on its own. A 2000x600 image gets w=1024, h=600 and is
                // rescaled; an 800x600 image skips scaling and is only re-encoded as JPEG.
                boolean resize = false;
                int w = fullImage.getWidth();
                int h = fullImage.getHeight();
                if (fullImage.getWidth() > 1024) {
                    w = 1024;
                    resize = true;
                }
                if (fullImage.getHeight() > 768) {
                    h = 768;
                    resize = true;
                }
                if (resize) {
                    fullImage = ImageUtil.scaleImage(fullImage, w, h, false);
                }
                ImageIO.write(fullImage, "jpg", out);
                out.close();
            }
            // True only after every requested write finishes. On an IOException the thumbnail may
            // already be written without the full-size file, and false is returned.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Update image in the filesystem.
     * @param tableName
     * @param id
     * @param image
     */
    @Override
    public void update(final String tableName, final int id, final byte[] image) {
        try {
            // Writes only the full-size file, never the thumbnail; the bytes are decoded and then
            // re-encoded as JPEG.
            File imgFile = getFileFor(tableName, id, false);
            //noinspection ResultOfMethodCallIgnored
            imgFile.getParentFile().mkdirs();

            // Need to read the byte array
            // Need to read it into a BufferedImage
            BufferedImage imgImage = ImageUtil.decodeImage(image);
            FileOutputStream fos = new FileOutputStream(imgFile);
            ImageIO.write(imgImage, "jpg", fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param tableName
     * @param id
     * @param saveImage
     * @param myImage
     * @param myImagethumb
     * @param tWidth
     * @param tHeight
     * @param imageFlag
     * @param upToDate
     * @return Boolean
     */
    @Override
    public Boolean update(final String tableName, final Integer id, final Boolean saveImage,
                          final byte[] myImage, final byte[] myImagethumb,
                          final Integer tWidth, final Integer tHeight,
                          final Boolean imageFlag, final boolean upToDate) {
        boolean changed = false;
        // If the image is up to date, we don't want to do anything.
        if (imageFlag && !upToDate) {
            // When saveImage is false, null is passed, so updateFile deletes any existing
            // full-size file instead of writing one.
            byte[] image = saveImage ? myImage : null;
            changed = updateFile(getFileFor(tableName, id, false), image);

            // A null thumbnail array likewise deletes the thumbnail. changed becomes true if
            // either file was written or deleted.
            changed |= updateFile(getFileFor(tableName, id, true), myImagethumb);
            // Properties are written whenever imageFlag is set and the image is not up to date,
            // even if neither file changed.
            updateSysProperties(tableName, saveImage, tWidth, tHeight);
            if (changed) return true;
        }
        return false;
    }

    /**
     * Get thumbnail image data.
     * @param tableName
     * @param id
     * @return byte[]
     */
    @Override
    public byte[] getImageData(final String tableName, final int id) {
        // Defaults to the thumbnail, which falls back to the full-size file when the thumbnail is
        // absent.
        return getImageData(tableName, id, true);
    }

    /**
     * Get image data.
     * @param tableName
     * @param id
     * @param thumbnail
     * @return byte[]
     */
    @Override
    public byte[] getImageData(final String tableName, final int id,
                               final boolean thumbnail) {
        byte[] image = null;
        try {
            File f = getFileFor(tableName, id, thumbnail);
            // A missing thumbnail falls through to a recursive full-size read; a missing full-size
            // file returns null.
            if (f.exists()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));

                // Copies the file in 1000-byte chunks until read returns -1.
                byte[] bytes = new byte[1000];
                int count;
                while ((count = in.read(bytes)) >= 0) {
                    baos.write(bytes, 0, count);
                }
                // Callers receive the output of Util.encodeBytes, not the raw file bytes.
                image = Util.encodeBytes(baos.toByteArray());
                baos.close();
                in.close();
            } else if (thumbnail) {
                image = getImageData(tableName, id, false);
            }
        } catch (Exception e) {
            // Any failure is logged and image stays null, because it is assigned only after the
            // whole file is read.
            Logger.getAnonymousLogger().log(Level.WARNING, "Error loading image", e);
        }

        return image;
    }

    /**
     * Put image data in Map.
     * @param tableName
     * @param id
     * @return Map
     */
    @Override
    public Map<String, Object> putImage(String tableName, int id) {
        Map<String, Object> result = new HashMap<String, Object>();
        int w;
        int h;
        String property = getProperty(tableName, ".width");
        if (property == null) {
            w = 125;
        } else w = Integer.parseInt(property);

        property = getProperty(tableName, ".height");
        if (property == null) {
            h = 125;
        } else h = Integer.parseInt(property);

        property = getProperty(tableName, ".save");
        // Save is on only when the property equals "true" exactly; a missing property means off.
        boolean save = property != null && property.equals("true");

        // This may hold full-size data through the fallback in getImageData, and either entry may
        // be null when no file exists.
        byte[] thumbnail = getImageData(tableName, id, true);

        // These keys match the parameter names of the multi-argument update, so a caller can send
        // the map's values back unchanged.
        result.put("tHeight", h);
        result.put("tWidth", w);
        result.put("saveImage", save);
        result.put("thumbnail", thumbnail);
        result.put("image", getImageData(tableName, id, false));

        return result;
    }

    /**
     * Get image by either record iD or partNum or productNum
     * @param recordID
     * @param partNum
     * @param productNum
     * @param tableName
     * @return Map
     */
    @Override
    public Map<String, Object> getImage(Integer recordID, String partNum, String productNum, String tableName) {
        // At least one identifier is required; recordID alone skips both lookups.
        if (recordID == null && partNum == null && productNum == null)
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.MISSING_INFORMATION, new Object[0]);

        // A part lookup replaces any given recordID. If several rows match, the last one wins; if
        // none match, recordID keeps its passed value, which may be null.
        if (partNum != null) {

            // Quotes are doubled so the value stays a single SQL literal
            String query = "SELECT part.id AS partID FROM part WHERE part.num = '" + partNum.replace("'", "''") + "'";
            ResultSet rs = null;
            try {
                rs = eveTransactionManager.getDBManager().select(query);
                while (rs.next()) {
                    recordID = rs.getInt("partID");
                }
            } catch (SQLException e){
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_RETRIEVE, e, new Object[0]);
            }
            finally{
                // The result set is closed whether the lookup succeeds or throws.
                DBUtil.closeResultSet(rs);
            }
        }
        // The product lookup runs after the part lookup, so when both numbers are given and the
        // product is found, its id overrides the part id.
        if (productNum != null) {
            String query = "SELECT product.id AS productID FROM product WHERE product.num = '" + productNum.replace("'", "''") + "'";
            ResultSet rs = null;
            try {
                rs = eveTransactionManager.getDBManager().select(query);
                while (rs.next()) {
                    recordID = rs.getInt("productID");
                }
            } catch (SQLException e){
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e, new Object[0]);
            }
            finally{
                DBUtil.closeResultSet(rs);
            }
        }
        // Reached when no identifier resolved to an id; the message argument is partNum if given,
        // otherwise productNum.
        if (recordID == null)
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.DB_UNABLE_TO_FIND, new Object[] {partNum != null ? partNum : productNum});

        return putImage(tableName, recordID);
    }

    /**
     * @param tableName
     * @param id
     * @param thumbnail
     * @return String
     */
    @Override
    public String getImageDir(final String tableName, final int id, final boolean thumbnail) {
        // For id 42 in table "part", the thumbnail is "<imageDir><db>/part/42t.jpg" and the full
        // image is ".../42.jpg". imageDir is joined to the database name with no separator, so it
        // must end with one.
        String ext = thumbnail ? "t.jpg" : ".jpg";
        String dir = getImageDir();
        String base = dir + dbName.toLowerCase(Locale.US);
        String path = base + File.separatorChar + tableName + File.separatorChar + id + ext;
        // Both paths are made absolute and normalized before comparing. A tableName of "../other"
        // resolves outside base and throws. Path.startsWith compares whole name elements, so a
        // sibling like "<db>2" does not pass as inside "<db>".
        Path basePath = new File(base).toPath().toAbsolutePath().normalize();
        Path filePath = new File(path).toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        return path;
    }

    /**
     * Get image module property value for name
     * @param tableName
     * @param name
     * @return String
     */
    private String getProperty(final String tableName, final String name) {
        // name carries its leading dot, giving keys such as "ImageModule.part.width".
        return sysPropertiesLogic.getPropertyValue("ImageModule." + tableName + name);
    }
    /**
     * Get file for image
     * @param tableName
     * @param id
     * @param thumbnail
     * @return File
     */
    private File getFileFor(final String tableName, final int id, final boolean thumbnail) {
        // The IllegalArgumentException from the path check propagates to every caller of this
        // method.
        String mine = getImageDir(tableName, id, thumbnail);

        return new File(mine);
    }

    /**
     * @return image directory
     */
    private String getImageDir() {
        // A null property is replaced by the default before caching, so the cache is never null
        // after the first call.
        if (dirImage == null) {
            String prop = sysPropertiesLogic.getPropertyValue("imageDir");
            if (prop == null)
                dirImage = DEFAULT_IMAGE_DIR;
            else
                dirImage = prop;
        }
        return dirImage;
    }

    /**
     * Update image file in file system
     * @param f
     * @param data
     * @return boolean
     */
    private boolean updateFile(final File f, final byte[] data) {
        // Returns true when the file was written or deleted, and false only when data is null and
        // no file exists. A write failure is rethrown as ExceptionMainFree, not returned.
        boolean changed = true;
        if (data != null) {
            //noinspection ResultOfMethodCallIgnored
            f.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(f);
                out.write(data);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.FILE, CodeErrorConst.UNKNOWN, e, new Object[0]);
            }
        } else if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Update image properties
     * @param tableName
     * @param saveImage
     * @param tWidth
     * @param tHeight
     */
    private void updateSysProperties(final String tableName,
                                     final boolean saveImage,
                                     int tWidth,
                                     int tHeight) {
        // Builds the same keys that getProperty reads, so saveFile and putImage see these values.
        final String keyHalf = "ImageModule." + tableName;

        final String saveImageKey = keyHalf + ".save";
        final String widthKey = keyHalf + ".width";
        final String heightKey = keyHalf + ".height";

        sysPropertiesLogic.setProperty(saveImageKey, String.valueOf(saveImage));
        // Value check; a value of 0 leaves the stored property unchanged
        if (tHeight > 768) {
            tHeight = 768;
        } else if (tHeight < 0) {
            tHeight = 125;
        }
        // Example: a height of 900 is stored as 768, -5 as 125, and 0 skips the write.
        if (tHeight != 0) {
            sysPropertiesLogic.setProperty(heightKey, String.valueOf(tHeight));
        }
        // Width caps at 1024, the same limit saveFile applies to full-size images; 1500 is stored
        // as 1024 and -5 as 125.
        if (tWidth > 1024) {
            tWidth = 1024;
        } else if (tWidth < 0) {
            tWidth = 125;
        }
        if (tWidth != 0) {
            sysPropertiesLogic.setProperty(widthKey, String.valueOf(tWidth));
        }
    }
}
