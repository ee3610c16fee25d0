package net.taldatec.wet.easyapartment.bean;

/**
 * categoryid matches the ids in CommonData.getLocationList.
 */
public class SchoolBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String name;
    public String categoryid;
    public String x;
    public String y;
}
