package net.taldatec.wet.easyapartment.db;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.AreaBean;

/**
 * 省市区数据，读自 res/raw/area.txt（每行 code,name,parentcode；省的 parentcode 为 0）
 */
public class DBService {

    /**
     * LinkedHashMap keeps file order, so getChildren and getProvinces return areas in file order.
     */
    private Map<String, AreaBean> areaMap = new LinkedHashMap<String, AreaBean>();

    public DBService(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.area), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line needs three comma fields. Fewer, including a blank line, throw
                // ArrayIndexOutOfBoundsException, and a repeated code replaces the earlier one.
                String[] parts = line.trim().split(",");
                AreaBean area = new AreaBean();
                area.code = parts[0];
                area.name = parts[1];
                area.parentcode = parts[2];
                areaMap.put(area.code, area);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Done after all lines are read, so a child listed before its parent still gets the
        // parent's name.
        for (AreaBean area : areaMap.values()) {
            area.fullname = getFullName(area.code);
        }
    }

    /**
     * Stops at a code not in the map, such as "0". Province A, city B and district C give "ABC".
     */
    private String getFullName(String code) {
        AreaBean area = areaMap.get(code);
        if (area == null) {
            return "";
        }
        return getFullName(area.parentcode) + area.name;
    }

    /**
     * Never returns null. An unknown code gets a new bean with only code set and an empty
     * fullname.
     */
    public AreaBean getAreaByCode(String code) {
        AreaBean area = areaMap.get(code);
        if (area == null) {
            area = new AreaBean();
            area.code = code;
            area.fullname = "";
        }
        return area;
    }

    public List<AreaBean> getProvinces() {
        return getChildren("0");
    }

    public List<AreaBean> getChildren(String parentCode) {
        List<AreaBean> list = new ArrayList<AreaBean>();
        for (AreaBean area : areaMap.values()) {
            if (area.parentcode.equals(parentCode)) {
                list.add(area);
            }
        }
        return list;
    }
}
