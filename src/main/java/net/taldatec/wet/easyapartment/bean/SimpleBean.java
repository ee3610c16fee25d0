package net.taldatec.wet.easyapartment.bean;

/**
 * id may be null, as in the first sort entry.
 */
public class SimpleBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String label;

    public SimpleBean() {
    }

    public SimpleBean(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
