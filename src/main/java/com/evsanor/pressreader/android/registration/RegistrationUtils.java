/*
 * Loads registration field definitions from a raw XML resource and refreshes their stored values
 * from the on-screen form. readConfig fills a SparseArray keyed by each item's view id.
 * preserveCurrentFields later reads each known field's widget and keeps only non-null readings.
 */
package com.evsanor.pressreader.android.registration;

import android.util.SparseArray;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationUtils {
    public static void readConfig(SparseArray<RegistrationFieldData> fields, int configId) {
        // A config id of 0 means there is no extra config, so nothing is parsed.
        if (configId == 0) {
            return;
        }

        try (InputStream stream = GApp.sInstance.getResources().openRawResource(configId)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(stream);
            doc.getDocumentElement().normalize();

            NodeList list = doc.getElementsByTagName("item");
            int length = list.getLength();
            for (int i = 0; i < length; i++) {
                Element elem = (Element) list.item(i);
                int id = Extensions.getResourcesId("id", elem.getAttribute("layout_id"));
                RegistrationFieldData rfd = new RegistrationFieldData(elem);
                // Keyed by the same id the field resolves internally; a repeated layout_id
                // replaces the earlier entry.
                fields.put(id, rfd);
            }
        } catch (Exception e) {
            Timber.w("RegistrationActivity", "no extra registration config");
            e.printStackTrace();
        }
    }

    public static void preserveCurrentFields(HashMap<Integer, RegistrationFieldData> extraFieldsData, View v) {
        //memorize values of all known fields
        if (extraFieldsData == null) {
            return;
        }

        for (int id : extraFieldsData.keySet()) {
            RegistrationFieldData rfd = extraFieldsData.get(id);
            String value = rfd.readFieldValue(v);
            // Null readings, such as the confirm-password field, keep the previously stored value.
            if (value != null) {
                rfd.setXmlEntryValue(value);
            }
        }
    }
}
