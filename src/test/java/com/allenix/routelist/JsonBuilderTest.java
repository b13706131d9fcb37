/*
 * Checks that JsonBuilder turns each mPOS DTO into a JSON string org.json can parse back, and
 * which argument sets each DTO's isValid accepts or rejects. Each body is read back with
 * JSONObject, so the assertions cover both where fields land and how values are escaped.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allenix.routelist.dto.ListOfOperationsDto;
import com.allenix.routelist.dto.PaymentDto;
import com.allenix.routelist.dto.ReconciliationDto;
import com.allenix.routelist.dto.ReturnDto;
import com.allenix.routelist.dto.ReversalDto;

import org.json.JSONObject;
import org.junit.Test;

/** Job 14: the mPOS request bodies and their isValid rules. */
public class JsonBuilderTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own builder.
     */
    private final JsonBuilder builder = new JsonBuilder();

    @Test
    public void paymentBodyIsJsonWithItemAndCredentials() throws Exception {
        // The item name holds double quotes; reading it back intact through JSONObject shows the
        // body escapes them.
        PaymentDto dto = new PaymentDto("ООО \"Ромашка\"", "1", "150.50", "", "driver", "", "secret");
        assertTrue(dto.isValid());
        JSONObject json = new JSONObject(builder.createPaymentObject(dto));
        JSONObject item = json.getJSONObject("items").getJSONArray("item").getJSONObject(0);
        assertEquals("ООО \"Ромашка\"", item.getString("itemName"));
        assertEquals("150.50", item.getString("price"));
        assertEquals("driver", json.getString("login"));
        assertEquals("secret", json.getString("password"));
    }

    @Test
    public void optionalLoginAndPasswordAreLeftOutWhenEmpty() throws Exception {
        // Empty or null login and password must leave the keys out rather than write empty values;
        // has() tells those two cases apart.
        JSONObject ret = new JSONObject(builder.createReturnObject(
                new ReturnDto("2026-12-12", "17", "10.00", "rg1", "tok", "", "m@x", null)));
        assertEquals("17", ret.getString("numberOp"));
        assertFalse(ret.has("login"));
        assertFalse(ret.has("password"));

        JSONObject rev = new JSONObject(builder.createReversalObject(
                new ReversalDto("tok", "", "", "m@x", "BT", "42")));
        assertEquals("42", rev.getJSONObject("reader_data").getString("reader_number"));

        JSONObject rec = new JSONObject(builder.createReconciliationObject(
                new ReconciliationDto("tok", "log", "pw", "m@x", "BT", "42")));
        assertEquals("log", rec.getString("login"));
        assertEquals("BT", rec.getJSONObject("reader_data").getString("reader_type"));

        JSONObject list = new JSONObject(builder.createListOfOperationsObject(
                new ListOfOperationsDto("tok", "", "m@x", "10", "0", "")));
        assertEquals("10", list.getString("limit"));
    }

    @Test
    public void isValidNeedsOneCredentialAndEveryOperationField() {
        // The sixth argument alone is not enough, while the fourth alone is; an empty price fails
        // even when a credential is present.
        assertFalse(new PaymentDto("n", "1", "1.00", "", "", "mail", "").isValid());
        assertTrue(new PaymentDto("n", "1", "1.00", "tok", "", "", "").isValid());
        assertFalse(new PaymentDto("n", "1", "", "tok", "", "", "").isValid());
        // The same rules hold for the other DTOs: a blank or null operation field fails, yet a
        // reversal with only its second argument set and every other argument null passes.
        assertFalse(new ReturnDto("d", "1", "1", "", "tok", "", "", "").isValid());
        assertFalse(new ListOfOperationsDto("tok", "", "", "10", null, "").isValid());
        assertTrue(new ReversalDto(null, "log", null, null, null, null).isValid());
    }
}
