package net.taldatec.wet.easyapartment.bean;

/**
 * Prices and dates stay strings as received. The int fields are 0 when unset.
 */
public class HouseBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String id;
    public String housename;
    public String url;
    public String picurl;
    public String dayprice;
    public String monthprice;
    public String leasestatusname;
    public String roomtypestr;
    public String leaseway;
    public String leasewayname;
    public String roomtypename;
    public String invalidbegindate;
    public String leasetypename;
    public String livecount;
    public String diststr;
    public String easywaystr;
    public String address;
    public int housesquare;
    public int easyway;
    public int counts;
    public int userid;
}
