/*
 * Model of one hotspot or location, built from a server JSON object. It may hold a bounding box,
 * nested extra locations, and a proximity radius. The location fields are read either from a
 * nested LocationInfo object or from the top-level object. Parcelling carries only the
 * coordinates, the text fields, the id and the radius.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evsanor.pressreader.android.view.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class HotSpotInfo implements Parcelable {
    public double lat;
    public double lng;

    public String title;
    public String address;
    public String description;
    public boolean enabled;
    public boolean restricted;
    public String phone;
    public String url;

    /**
     * Distance to the hotspot in metres; set from JSON here and overwritten by the scanner after
     * it measures from the current fix.
     */
    public long distance;
    public String id;
    /**
     * Zero means no radius, and the scanner registers no alert for such hotspots.
     */
    public long radius = 0;

    public LatLng ne;
    public LatLng sw;

    public List<HotSpotInfo> moreLocations;
    public int totalLocations;

    /**
     * Used only when unparcelling, where the fields are filled one by one.
     */
    protected HotSpotInfo(){

    }

    public HotSpotInfo(JsonObject jsonObject) {

        JsonPrimitive neLatJP = jsonObject.getAsJsonPrimitive("NELat");
        // A full box comes from the NE and SW fields. Otherwise, if Lat is present, both corners
        // are set to the same point, giving a box of zero size. With neither, ne and sw stay null.
        if( null != neLatJP && !neLatJP.isJsonNull()){
            ne = new LatLng(neLatJP.getAsDouble(), jsonObject.getAsJsonPrimitive("NELng").getAsDouble());
            sw = new LatLng(jsonObject.getAsJsonPrimitive("SWLat").getAsDouble(), jsonObject.getAsJsonPrimitive("SWLng").getAsDouble());
        } else {
            JsonPrimitive latjp = jsonObject.getAsJsonPrimitive("Lat");
            if(null != latjp && !latjp.isJsonNull()){
                ne = new LatLng(latjp.getAsDouble(), jsonObject.getAsJsonPrimitive("Lng").getAsDouble());
                sw = new LatLng(jsonObject.getAsJsonPrimitive("Lat").getAsDouble(), jsonObject.getAsJsonPrimitive("Lng").getAsDouble());
            }
        }

        JsonObject locationInfo = jsonObject.getAsJsonObject("LocationInfo");
        if(locationInfo != null )
            parseLocationInfo(locationInfo);
        else
            parseLocationInfo(jsonObject);

        JsonPrimitive locationsTotalJP = jsonObject.getAsJsonPrimitive("LocationsTotal");
        if(null != locationsTotalJP && !locationsTotalJP.isJsonNull()){
            this.totalLocations = locationsTotalJP.getAsInt();
        }

        JsonArray moreLocations = jsonObject.getAsJsonArray("MoreLocations");
        // A missing or empty array leaves moreLocations null, not an empty list.
        if(moreLocations != null && moreLocations.size() > 0){
            this.moreLocations = new ArrayList<>(moreLocations.size());
            for (int i=0;i<moreLocations.size(); i++){
                HotSpotInfo info = createInstance(moreLocations.get(i).getAsJsonObject());
                this.moreLocations.add(info);
            }
        }
    }

    /**
     * Each nested location is built through this method, so a subclass that overrides it can make
     * its own type for the nested entries.
     */
    public HotSpotInfo createInstance(JsonObject json){
        return new HotSpotInfo(json);
    }

    private void parseLocationInfo(JsonObject jsonObject){
        this.lat = JSONUtil.getAsDouble(jsonObject, "Lat");
        this.lng = JSONUtil.getAsDouble(jsonObject, "Lng");
        this.address = JSONUtil.getAsString(jsonObject, "Address");
        this.description = JSONUtil.getAsString(jsonObject, "Description");
        this.distance = JSONUtil.getAsLong(jsonObject, "Distance");
        this.enabled = JSONUtil.getAsBoolean(jsonObject, "Enable");
        this.restricted = JSONUtil.getAsBoolean(jsonObject, "Restricted");
        this.id = JSONUtil.getAsString(jsonObject, "Id");
        this.title = JSONUtil.getAsString(jsonObject, "Title");
        this.radius = JSONUtil.getAsLong(jsonObject, "Radius");
        this.phone = JSONUtil.getAsString(jsonObject, "Phone");
        this.url = JSONUtil.getAsString(jsonObject, "Url");
    }

    /**
     * Equality looks only at lat, lng and title, so two entries at the same spot with the same
     * title but different ids count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        HotSpotInfo that = (HotSpotInfo) o;

        if(Double.compare(that.lat, lat) != 0) return false;
        if(Double.compare(that.lng, lng) != 0) return false;
        if(title != null ? !title.equals(that.title) : that.title != null) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals, folded with the usual multiply-by-31 steps, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly. distance, phone, url, enabled,
        // restricted, ne, sw and the location lists are not written, so they come back as
        // defaults.
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeString(id);
        dest.writeLong(radius);
    }

    public static final Creator<HotSpotInfo> CREATOR = new Creator<HotSpotInfo>() {
        public HotSpotInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public HotSpotInfo[] newArray(int size) {
            return new HotSpotInfo[size];
        }
    };

    private static HotSpotInfo readFromParcel(Parcel in) {
        HotSpotInfo entity = new HotSpotInfo();

        entity.lat = in.readDouble();
        entity.lng = in.readDouble();
        entity.title = in.readString();
        entity.address = in.readString();
        entity.description = in.readString();
        entity.id = in.readString();
        entity.radius = in.readLong();

        return entity;
    }
}
