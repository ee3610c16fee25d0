package net.taldatec.wet.easyapartment.common;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.bean.UserInfoBean;

public class CommonData {

    /**
     * null means not logged in. MeFragment tests it and clears it on logout.
     */
    public static UserInfoBean user;

    // 居室 (hx)
    public static List<SimpleBean> houseTypeNameList = new ArrayList<SimpleBean>();
    // 短租价格 (price)
    public static List<SimpleBean> priceList = new ArrayList<SimpleBean>();
    // 长租租金 (cprice)
    public static List<SimpleBean> cpriceList = new ArrayList<SimpleBean>();
    // 房屋类型 (fwlx)
    public static List<SimpleBean> houseTypeTypeList = new ArrayList<SimpleBean>();
    // 可住人数 (person)
    public static List<SimpleBean> houseTypeNumList = new ArrayList<SimpleBean>();
    // 出租特色 (czts)
    public static List<SimpleBean> houseCZTSList = new ArrayList<SimpleBean>();
    // 租赁方式 (czfs)
    public static List<SimpleBean> houseZPFSList = new ArrayList<SimpleBean>();

    /**
     * Built on first use by their getters.
     */
    private static List<SimpleBean> sortList;
    private static List<SimpleBean> locationList;
    private static List<SimpleBean> hascarhouseList;

    /**
     * These getters return the shared list itself, so a caller's change is seen everywhere.
     */
    public static List<SimpleBean> getHouseTypeNameList() {
        return houseTypeNameList;
    }

    public static List<SimpleBean> getPriceList() {
        return priceList;
    }

    public static List<SimpleBean> getCPriceList() {
        return cpriceList;
    }

    public static List<SimpleBean> getHouseTypeTypeList() {
        return houseTypeTypeList;
    }

    public static List<SimpleBean> getHouseTypeNumList() {
        return houseTypeNumList;
    }

    public static List<SimpleBean> getHouseCZTSList() {
        return houseCZTSList;
    }

    public static List<SimpleBean> getHouseZPFSList() {
        return houseZPFSList;
    }

    /**
     * The first entry has a null id. The others use ids "1" to "3" in list order.
     */
    public static List<SimpleBean> getSortList() {
        if (sortList == null) {
            sortList = new ArrayList<SimpleBean>();
            sortList.add(new SimpleBean(null, "默认排序"));
            sortList.add(new SimpleBean("1", "价格从低到高"));
            sortList.add(new SimpleBean("2", "价格从高到低"));
            sortList.add(new SimpleBean("3", "最新发布"));
        }
        return sortList;
    }

    // 位置的两个分类，对应 yc_school_byregcode 的 categoryid "0" 和 "1"
    public static List<SimpleBean> getLocationList() {
        if (locationList == null) {
            locationList = new ArrayList<SimpleBean>();
            locationList.add(new SimpleBean("0", "学校"));
            locationList.add(new SimpleBean("1", "商圈"));
        }
        return locationList;
    }

    /**
     * ids "0" to "3" follow list order.
     */
    public static List<SimpleBean> getHascarhouseList() {
        if (hascarhouseList == null) {
            hascarhouseList = new ArrayList<SimpleBean>();
            hascarhouseList.add(new SimpleBean("0", "无房无车"));
            hascarhouseList.add(new SimpleBean("1", "有房"));
            hascarhouseList.add(new SimpleBean("2", "有车"));
            hascarhouseList.add(new SimpleBean("3", "有房有车"));
        }
        return hascarhouseList;
    }
}
