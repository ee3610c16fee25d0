package net.taldatec.wet.easyapartment.bean;

/**
 * Plain Serializable data. All fields are strings filled by the caller.
 */
public class AD extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String pic;
    public String title;
    public String desc;
    public String type;
    public String url;
    public String tag;
}
