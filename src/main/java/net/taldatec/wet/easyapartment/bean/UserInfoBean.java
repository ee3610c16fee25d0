package net.taldatec.wet.easyapartment.bean;

/**
 * LoginActivity fills only userid, phone, pwd, nickname and headimage.
 */
public class UserInfoBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String userid;
    public String phone;
    public String pwd;
    public String nickname;
    public String realname;
    public String headimage;
    public String sex;
    public String idnumber;
    public String regioncode;
    public String address;
    public String birthday;
}
