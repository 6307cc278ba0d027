/*
 * Returns stored image bytes to the client in two ways: by record id, number and table, or by
 * table and record id. Both handlers build the reply directly as a new EVEventImpl with source and
 * destination swapped, and put the bytes into the event with addEncodedBytes.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.util.KeyConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ImageModule extends BaseModule implements ImageModuleConst {
    @Autowired
    private LogicImage logicImage;

    public ImageModule() {
        setModuleDetails(Module.IMAGE);
    }

    @ClientCalled(methodName = MethodConst.GET_IMAGE)
    public EVEvent getImage(EVEvent event) {
        // Read with getIntValue into an Integer and passed on as such to the three-argument
        // lookup.
        Integer recordId = event.getIntValue(KeyConst.RecordID);
        String num = event.getString(KeyConst.NUMBER);
        String tableName = event.getString(KeyConst.TableName);
        byte[] imageData = logicImage.getImageData(recordId, num, tableName);
        EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(),
                MSG_RESPONSE, NORMAL);
        response.addEncodedBytes(KeyConst.IMAGE, imageData);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_FULL_IMAGE)
    public EVEvent getFullImage(EVEvent request) {
        String tableName = request.getString(KeyConst.TableName);
        int recordId = request.getInt(KeyConst.RecordID);
        // The false flag is passed to LogicImage unchanged, and its meaning is decided there.
        byte[] imageData = logicImage.getImageData(tableName, recordId, false);
        EVEvent response = new EVEventImpl(request.getDestination(), request.getSource(),
                MSG_RESPONSE, NORMAL);
        response.addEncodedBytes(KeyConst.IMAGE, imageData);
        return response;
    }

}
