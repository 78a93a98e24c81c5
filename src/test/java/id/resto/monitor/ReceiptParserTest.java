package id.resto.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ReceiptParserTest {
    @Test
    public void cashierSuccessScreenTakesTotalFromTagihanAndPaidFromTunai() {
        assertReceipt("Transaksi Sukses\nTotal Tagihan Rp 45.000\nTunai Rp 50.000\nKembalian Rp 5.000\nSelesai",
                "majoo_success", "total=45.000", "cash=50.000", "change=5.000", "total_paid=50.000");
    }

    @Test
    public void paymentConfirmationFallsBackToTheOrderOfFiveAmounts() {
        assertReceipt("Konfirmasi Pembayaran\nRp 50.000\nRp 5.000\nRp 45.000\nRp 50.000\nRp 5.000\n"
                        + "Subtotal\nDiskon\nTotal\nUang Tunai\nKembalian",
                "payment_confirmation", "subtotal=50.000", "total=45.000", "cash=50.000", "change=5.000",
                "total_paid=45.000");
    }

    @Test
    public void genericPaymentFillsTotalAndCashFromItsOnlyAmount() {
        assertReceipt("Pembayaran Berhasil\nMetode QRIS\nTotal\nRp 27.500",
                "generic_payment", "total=27.500", "cash=27.500", "change=", "total_paid=27.500");
    }

    @Test
    public void printedReceiptGivesFieldsAndItemsWithAmountOnTheNextLine() {
        JSONObject parsed = assertReceipt("Warung Bu Sri\nWaktu: 17/12/2026 12:30\nKasir: Budi\nProduk\n"
                        + "Nasi Goreng 25.000\nKerupuk Rp 5. 000\n2 x Es Teh\nRp 10.000\n------\nSubtotal 40.000\n"
                        + "Total Rp 40.000\nTunai 50.000\nKembalian 10.000\nTotal Bayar 40.000\nTerima kasih",
                "receipt", "merchant=Warung Bu Sri", "cashier=Budi", "subtotal=40.000", "total=40.000",
                "cash=50.000", "change=10.000", "total_paid=40.000");
        assertEquals("[{\"qty\":1,\"name\":\"Nasi Goreng\",\"amount\":\"25.000\"},"
                + "{\"qty\":1,\"name\":\"Kerupuk\",\"amount\":\"5.000\"},"
                + "{\"qty\":2,\"name\":\"Es Teh\",\"amount\":\"10.000\"}]", parsed.optJSONArray("items").toString());
    }

    /**
     * Checks that the text is a final receipt with enough data, of this source and with these
     * "field=value" pairs.
     */
    private static JSONObject assertReceipt(String text, String source, String... fields) {
        JSONObject parsed = ReceiptParser.parse(text);
        assertTrue(ReceiptParser.looksLikeFinalReceipt(text, parsed));
        assertTrue(ReceiptParser.hasMinimumReceiptData(text, parsed));
        assertEquals(source, parsed.optString("source"));
        for (String field : fields) {
            String[] pair = field.split("=", 2);
            assertEquals(pair[0], pair[1], parsed.optString(pair[0]));
        }
        return parsed;
    }
}
