package net.taldatec.wet.easyapartment.bean;

public class AreaBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String code;
    public String name;
    /**
     * Ancestor names followed by this name, built by DBService.
     */
    public String fullname;
    public String parentcode;
}
