package net.taldatec.wet.easyapartment.db;

import static org.junit.Assert.assertEquals;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.bean.AreaBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBServiceTest extends AppTest {

    @Test
    public void areaByCodeGivesFullNameAndNeverNull() {
        DBService db = new DBService(RuntimeEnvironment.getApplication());
        AreaBean district = db.getAreaByCode("370212");
        assertEquals("崂山区", district.name);
        assertEquals("山东省青岛市崂山区", district.fullname);
        assertEquals("北京市北京市", db.getAreaByCode("110100").fullname);
        AreaBean unknown = db.getAreaByCode("999999");
        assertEquals("999999", unknown.code);
        assertEquals("", unknown.fullname);
        assertEquals("", db.getAreaByCode("").fullname);
    }
}
