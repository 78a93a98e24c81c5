package id.resto.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiptParser {
	// Grouped thousands (e.g. 12.500 or 1,250,000) or a plain number of at least four digits.
	private static final Pattern MONEY_PATTERN = Pattern.compile("([0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]{4,})");

	private ReceiptParser() {
	}

	/**
	 * Never throws. An exception part way leaves out holding only the fields put so far.
	 */
	static JSONObject parse(String rawText) {
		JSONObject out = new JSONObject();
		try {
			List<String> lines = cleanLines(rawText);
			boolean majooSuccess = looksLikeMajooSuccess(rawText);
			boolean paymentConfirmation = looksLikePaymentConfirmation(rawText);
			boolean genericPayment = looksLikeGenericPayment(rawText);
			// Priority is payment confirmation, then looksLikeMajooSuccess, then generic payment.
			// looksLikeGenericPayment already returns false when either of the first two matches.
			out.put("source", paymentConfirmation ? "payment_confirmation" : majooSuccess ? "majoo_success" : genericPayment ? "generic_payment" : "receipt");
			out.put("merchant", extractMerchant(lines));
			out.put("receipt_time", fieldValue(lines, "waktu"));
			out.put("cashier", fieldValue(lines, "kasir"));
			out.put("table", fieldValue(lines, "nomor meja"));
			out.put("subtotal", amountForPrefix(lines, "subtotal"));
			out.put("tax", amountForPrefix(lines, "pajak"));
			out.put("total", majooSuccess ? amountForPrefix(lines, "total tagihan") : paymentConfirmation ? amountForExactLabel(lines, "total") : genericPayment ? amountNearAnyLabel(lines, "grand total", "total tagihan", "total bayar", "total", "amount", "jumlah") : amountForExactLabel(lines, "total"));
			out.put("cash", paymentConfirmation ? amountForPrefix(lines, "uang tunai") : genericPayment ? amountNearAnyLabel(lines, "uang tunai", "tunai", "cash", "paid", "dibayar", "bayar", "payment") : amountForPrefix(lines, "tunai"));
			out.put("change", amountForPrefix(lines, "kembalian"));
			// For looksLikeMajooSuccess the paid amount is read from the "tunai" line, not from a
			// total label.
			out.put("total_paid", majooSuccess ? amountForPrefix(lines, "tunai") : paymentConfirmation ? amountForExactLabel(lines, "total") : genericPayment ? amountNearAnyLabel(lines, "total bayar", "total tagihan", "grand total", "total", "paid", "dibayar", "bayar") : amountForPrefix(lines, "total bayar"));
			out.put("items", extractItems(lines));
			// These passes run after label extraction and only replace fields that are still empty
			// or "-".
			if (paymentConfirmation) {
				applyPaymentConfirmationAmounts(out, lines);
			} else if (genericPayment) {
				applyGenericPaymentAmounts(out, lines);
			}
		} catch (Exception ignored) {
		}
		return out;
	}

	/**
	 * Matches text from this app's own screens, so captures of the monitor itself are never taken
	 * for receipts.
	 */
	static boolean isOwnMonitorScreen(String rawText) {
		if (rawText == null) return false;
		String low = rawText.toLowerCase(Locale.US);
		return low.contains("mpalopo")
			|| low.contains("resto monitor")
			|| low.contains("transaksi tersimpan")
			|| low.contains("mulai pantau layar")
			|| low.contains("buka info aplikasi")
			|| low.contains("hapus riwayat")
			|| low.contains("belum ada transaksi")
			|| low.contains("/data/user/0/id.resto.monitor")
			|| low.contains("transactions/trx_")
			|| low.contains("bukti:")
			|| low.contains("ocr:");
	}

	static boolean looksLikeMajooSuccess(String rawText) {
		if (rawText == null || isOwnMonitorScreen(rawText)) return false;
		String low = rawText.toLowerCase(Locale.US);
		boolean success = low.contains("sukses") || low.contains("success");
		boolean total = low.contains("total tagihan");
		boolean payment = low.contains("tunai") || low.contains("qris") || low.contains("debit");
		boolean closeAction = low.contains("selesai") || low.contains("cetak") || low.contains("bagikan");
		return success && total && payment && closeAction;
	}

	static boolean looksLikePaymentConfirmation(String rawText) {
		if (rawText == null || isOwnMonitorScreen(rawText)) return false;
		String low = rawText.toLowerCase(Locale.US);
		boolean title = low.contains("konfirmasi pembayaran") || (low.contains("konfirmasi") && low.contains("pembayaran"));
		boolean total = low.contains("total") && MONEY_PATTERN.matcher(rawText).find();
		boolean cash = low.contains("uang tunai") || low.contains("tunai");
		boolean change = low.contains("kembalian");
		return title && total && cash && change;
	}

	static boolean looksLikeGenericPayment(String rawText) {
		if (rawText == null || isOwnMonitorScreen(rawText)) return false;
		if (looksLikeMajooSuccess(rawText) || looksLikePaymentConfirmation(rawText)) return false;
		String low = rawText.toLowerCase(Locale.US);
		boolean paymentWord = containsAny(low, "pembayaran", "payment", "paid", "lunas", "berhasil", "success", "sukses", "selesai", "complete", "completed", "transaksi");
		boolean totalWord = containsAny(low, "total", "tagihan", "amount", "grand total", "subtotal", "jumlah");
		boolean tenderWord = containsAny(low, "tunai", "cash", "qris", "debit", "kredit", "credit", "paid", "bayar", "dibayar", "payment", "ovo", "gopay", "shopeepay");
		// "Rp" followed by a digit or O counts as money even below four digits.
		boolean moneyWord = MONEY_PATTERN.matcher(rawText).find() || Pattern.compile("(?i)rp\\s*[0-9oO]").matcher(rawText).find();
		return paymentWord && totalWord && tenderWord && moneyWord;
	}

	/**
	 * parsed must be non-null whenever none of the three detectors match.
	 */
	static boolean looksLikeFinalReceipt(String rawText, JSONObject parsed) {
		if (rawText == null) return false;
		if (isOwnMonitorScreen(rawText)) return false;
		if (looksLikeMajooSuccess(rawText)) return true;
		if (looksLikePaymentConfirmation(rawText)) return true;
		if (looksLikeGenericPayment(rawText)) return true;
		String low = rawText.toLowerCase(Locale.US);
		boolean finalText = low.contains("preview kasir") || low.contains("terima kasih") || low.contains("cetak kasir") || low.contains("total bayar");
		boolean payText = low.contains("tunai") || low.contains("qris") || low.contains("debit") || low.contains("kredit") || low.contains("bayar");
		boolean productText = low.contains("produk") || low.contains("subtotal") || (parsed.optJSONArray("items") != null && parsed.optJSONArray("items").length() > 0);
		return finalText && payText && productText;
	}

	/**
	 * Each source has its own minimum set of fields. parsed must be non-null.
	 */
	static boolean hasMinimumReceiptData(String rawText, JSONObject parsed) {
		if (rawText == null || isOwnMonitorScreen(rawText)) return false;
		if (looksLikeMajooSuccess(rawText)) {
			return !parsed.optString("total", "").isEmpty() && !parsed.optString("cash", "").isEmpty() && MONEY_PATTERN.matcher(rawText).find();
		}
		if (looksLikePaymentConfirmation(rawText)) {
			return !parsed.optString("total", "").isEmpty() && !parsed.optString("cash", "").isEmpty() && !parsed.optString("change", "").isEmpty() && MONEY_PATTERN.matcher(rawText).find();
		}
		if (looksLikeGenericPayment(rawText)) {
			String low = rawText.toLowerCase(Locale.US);
			boolean paymentText = containsAny(low, "qris", "debit", "kredit", "credit", "ovo", "gopay", "shopeepay") || !parsed.optString("cash", "").isEmpty() || !parsed.optString("total_paid", "").isEmpty();
			return !parsed.optString("total", "").isEmpty() && paymentText && MONEY_PATTERN.matcher(rawText).find();
		}
		String low = rawText.toLowerCase(Locale.US);
		boolean paidText = low.contains("preview kasir") || low.contains("total bayar") || low.contains("terima kasih") || low.contains("cetak kasir");
		boolean paidAmount = !parsed.optString("total_paid", "").isEmpty() || !parsed.optString("total", "").isEmpty() || !parsed.optString("subtotal", "").isEmpty();
		boolean moneyText = MONEY_PATTERN.matcher(rawText).find();
		boolean itemText = parsed.optJSONArray("items") != null && parsed.optJSONArray("items").length() > 0;
		return paidText && paidAmount && moneyText && itemText;
	}

	/**
	 * Falls back to "-", which firstValue treats as empty.
	 */
	static String bestTotal(JSONObject parsed, String fallback) {
		String paid = parsed.optString("total_paid", "");
		if (!paid.isEmpty()) return paid;
		String total = parsed.optString("total", "");
		if (!total.isEmpty()) return total;
		if (fallback != null && !fallback.isEmpty()) return fallback;
		return "-";
	}

	private static List<String> cleanLines(String rawText) {
		ArrayList<String> lines = new ArrayList<>();
		if (rawText == null) return lines;
		for (String part : rawText.split("\\r?\\n")) {
			// Runs of whitespace become one space so multi-word labels like "total bayar" match
			// regardless of spacing.
			String line = part.trim().replaceAll("\\s+", " ");
			// Drop empty lines and separator rules such as "-----".
			if (!line.isEmpty() && !line.matches("[-_]{3,}")) lines.add(line);
		}
		return lines;
	}

	/**
	 * Returns the first line that is not a known header, a time, a "key: value" line or an amount,
	 * and "" when none qualifies.
	 */
	private static String extractMerchant(List<String> lines) {
		for (String line : lines) {
			String low = line.toLowerCase(Locale.US);
			if (low.contains("preview kasir")) continue;
			if (low.equals("kasir") || low.equals("bill") || low.equals("dapur")) continue;
			if (low.startsWith("waktu") || low.startsWith("produk")) continue;
			// Skips clock times such as "12:30" or "9.45".
			if (low.matches("^[0-9]{1,2}[.:][0-9]{2}.*")) continue;
			if (low.contains("transaksi tersimpan")) continue;
			if (line.contains(":") || MONEY_PATTERN.matcher(line).find()) continue;
			return line;
		}
		return "";
	}

	private static String fieldValue(List<String> lines, String label) {
		// Case-insensitive and anchored at the line start, with an optional colon: "Nomor Meja :
		// 5" gives "5". A label with nothing after it does not match.
		Pattern pattern = Pattern.compile("(?i)^" + Pattern.quote(label) + "\\s*:?\\s*(.+)$");
		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) return matcher.group(1).trim();
		}
		return "";
	}

	/**
	 * This is a prefix match, so "total" also matches "total bayar" lines. The first matching line
	 * that holds an amount wins.
	 */
	private static String amountForPrefix(List<String> lines, String prefix) {
		String lowerPrefix = prefix.toLowerCase(Locale.US);
		for (String line : lines) {
			String low = line.toLowerCase(Locale.US);
			if (!low.startsWith(lowerPrefix)) continue;
			String amount = lastAmount(line);
			if (!amount.isEmpty()) return amount;
		}
		return "";
	}

	private static String amountForExactLabel(List<String> lines, String label) {
		String lowerLabel = label.toLowerCase(Locale.US);
		for (String line : lines) {
			String low = line.toLowerCase(Locale.US);
			if (!low.startsWith(lowerLabel)) continue;
			if (low.startsWith("total bayar")) continue;
			// Only accept the label when nothing but a separator, "Rp" or a number follows it.
			String afterLabel = low.substring(lowerLabel.length()).trim();
			// "Total: 25.000" and "Total Rp 25.000" are accepted, while "Total Tagihan 25.000" is
			// skipped.
			if (!afterLabel.isEmpty() && !afterLabel.matches("[:\\s]*(rp)?[:\\s0-9.,]+")) continue;
			String amount = lastAmount(line);
			if (!amount.isEmpty()) return amount;
		}
		return "";
	}

	private static JSONArray extractItems(List<String> lines) {
		JSONArray items = new JSONArray();
		boolean inProductArea = false;
		String pendingProduct = "";
		for (String line : lines) {
			String low = line.toLowerCase(Locale.US);
			if (low.startsWith("produk")) {
				inProductArea = true;
				continue;
			}
			if (!inProductArea) continue;
			// Items are read only after a "produk" line and up to the first summary line.
			if (low.startsWith("subtotal") || low.startsWith("pajak") || low.startsWith("total") || low.startsWith("tunai")) break;
			String amount = lastAmount(line);
			// A line holding only an amount, with or without "Rp", belongs to the product name on the
			// previous line.
			if (!pendingProduct.isEmpty() && !amount.isEmpty() && cleanAmount(line.replaceFirst("(?i)^rp", "")).replace(amount, "").trim().isEmpty()) {
				addItem(items, pendingProduct, amount);
				pendingProduct = "";
				continue;
			}
			if (amount.isEmpty()) {
				// Only "N x name" lines are held as pending names, and a newer one replaces an
				// unpaired earlier one.
				if (looksLikeProductName(line)) pendingProduct = line;
				continue;
			}
			// The name is the text before the last amount, without its "Rp", so "Es Teh 5.000" and
			// "Es Teh Rp 5. OOO" give "Es Teh". An Rp amount is cleaned, so its place is found by its
			// match.
			int nameEnd = line.lastIndexOf(amount);
			Matcher rpMatcher = Pattern.compile("(?i)rp\\s*(?=[0-9oO])").matcher(line);
			while (rpMatcher.find()) nameEnd = rpMatcher.end();
			String namePart = line.substring(0, nameEnd).trim();
			String lowName = namePart.toLowerCase(Locale.US);
			namePart = namePart.replaceFirst("(?i)\\s*\\brp$", "");
			if (namePart.isEmpty() || namePart.equalsIgnoreCase("jumlah") || namePart.startsWith("-")
				|| lowName.contains("waktu") || lowName.contains("transaksi") || lowName.contains("bukti")
				|| lowName.contains("ocr") || lowName.contains("transactions/") || lowName.contains("/data/user/") || lowName.contains("rp rp")) continue;
			addItem(items, namePart, amount);
			pendingProduct = "";
		}
		return items;
	}

	private static boolean looksLikeProductName(String line) {
		String low = line.toLowerCase(Locale.US);
		return Pattern.compile("(?i)^\\d+\\s*x\\s+.+").matcher(line).find()
			&& !low.contains("waktu")
			&& !low.contains("bukti")
			&& !low.contains("transaksi")
			&& !low.contains("transactions/");
	}

	private static void addItem(JSONArray items, String namePart, String amount) {
		int qty = 1;
		String product = namePart;
		// "3 x Es Teh" or "3x Es Teh" gives qty 3 and name "Es Teh"; without that prefix qty stays
		// 1. A count beyond int range throws here, outside the try below, and ends parse early.
		Matcher qtyMatcher = Pattern.compile("(?i)^(\\d+)\\s*x\\s+(.+)$").matcher(namePart);
		if (qtyMatcher.find()) {
			qty = Integer.parseInt(qtyMatcher.group(1));
			product = qtyMatcher.group(2).trim();
		}
		JSONObject item = new JSONObject();
		try {
			item.put("qty", qty);
			item.put("name", product);
			item.put("amount", amount);
			items.put(item);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Label lookups win over position, and the positional list only fills fields still empty or
	 * "-". Amounts written with "Rp" are preferred, and bare numbers are used only when fewer than
	 * three "Rp" amounts exist.
	 */
	private static void applyPaymentConfirmationAmounts(JSONObject out, List<String> lines) throws Exception {
		ArrayList<String> amounts = rupiahAmounts(lines);
		if (amounts.size() < 3) amounts = allLikelyAmounts(lines);
		String subtotal = out.optString("subtotal", "");
		String total = out.optString("total", "");
		String cash = out.optString("cash", "");
		String change = out.optString("change", "");
		subtotal = firstValue(subtotal, amountNearLabel(lines, "subtotal"));
		total = firstValue(total, amountNearLabel(lines, "total"));
		cash = firstValue(cash, amountNearLabel(lines, "uang tunai"));
		change = firstValue(change, amountNearLabel(lines, "kembalian"));
		// Fall back to the order in which amounts appear on the confirmation screen.
		if (amounts.size() >= 5) {
			subtotal = firstValue(subtotal, amounts.get(0));
			total = firstValue(total, amounts.get(2));
			cash = firstValue(cash, amounts.get(3));
			change = firstValue(change, amounts.get(4));
		} else if (amounts.size() >= 4) {
			subtotal = firstValue(subtotal, amounts.get(0));
			total = firstValue(total, amounts.get(1));
			cash = firstValue(cash, amounts.get(2));
			change = firstValue(change, amounts.get(3));
		} else if (amounts.size() >= 3) {
			total = firstValue(total, amounts.get(0));
			cash = firstValue(cash, amounts.get(1));
			change = firstValue(change, amounts.get(2));
		}
		out.put("subtotal", subtotal);
		out.put("total", total);
		out.put("cash", cash);
		out.put("change", change);
		// total_paid defaults to the total when no paid amount was found.
		out.put("total_paid", firstValue(out.optString("total_paid", ""), total));
	}

	/**
	 * One amount fills both total and cash, two fill total then cash, and with three or more the
	 * last one is taken as change.
	 */
	private static void applyGenericPaymentAmounts(JSONObject out, List<String> lines) throws Exception {
		ArrayList<String> amounts = rupiahAmounts(lines);
		if (amounts.isEmpty()) amounts = allLikelyAmounts(lines);
		String subtotal = firstValue(out.optString("subtotal", ""), amountNearAnyLabel(lines, "subtotal", "sub total"));
		String total = firstValue(out.optString("total", ""), amountNearAnyLabel(lines, "grand total", "total tagihan", "total bayar", "total", "amount", "jumlah"));
		String cash = firstValue(out.optString("cash", ""), amountNearAnyLabel(lines, "uang tunai", "tunai", "cash", "paid", "dibayar", "bayar", "payment"));
		String change = firstValue(out.optString("change", ""), amountNearAnyLabel(lines, "kembalian", "kembali", "change"));
		if (amounts.size() == 1) {
			total = firstValue(total, amounts.get(0));
			cash = firstValue(cash, amounts.get(0));
		} else if (amounts.size() == 2) {
			total = firstValue(total, amounts.get(0));
			cash = firstValue(cash, amounts.get(1));
		} else if (amounts.size() >= 3) {
			total = firstValue(total, amounts.get(0));
			cash = firstValue(cash, amounts.get(1));
			change = firstValue(change, amounts.get(amounts.size() - 1));
		}
		out.put("subtotal", subtotal);
		out.put("total", total);
		out.put("cash", cash);
		out.put("change", change);
		// total_paid falls back to cash before total.
		out.put("total_paid", firstValue(out.optString("total_paid", ""), firstValue(cash, total)));
	}

	/**
	 * Keeps current unless it is null, empty or "-".
	 */
	private static String firstValue(String current, String fallback) {
		return TextUtilsCompat.isEmpty(current) ? fallback : current;
	}

	/**
	 * If the label line and its next three lines hold no amount, the scan goes on to a later line
	 * with the same label.
	 */
	private static String amountNearLabel(List<String> lines, String label) {
		String lowerLabel = label.toLowerCase(Locale.US);
		for (int i = 0; i < lines.size(); i++) {
			String low = lines.get(i).toLowerCase(Locale.US);
			if (!low.startsWith(lowerLabel)) continue;
			String amount = lastAmount(lines.get(i));
			if (!amount.isEmpty()) return amount;
			// The amount may be on one of the next three lines.
			for (int j = i + 1; j < lines.size() && j <= i + 3; j++) {
				amount = lastAmount(lines.get(j));
				if (!amount.isEmpty()) return amount;
			}
		}
		return "";
	}

	/**
	 * Labels are tried in argument order, so an earlier label wins even when a later one appears
	 * first in the text.
	 */
	private static String amountNearAnyLabel(List<String> lines, String... labels) {
		for (String label : labels) {
			String amount = amountNearLabel(lines, label);
			if (!amount.isEmpty()) return amount;
		}
		return "";
	}

	private static boolean containsAny(String text, String... values) {
		for (String value : values) {
			if (text.contains(value)) return true;
		}
		return false;
	}

	private static final class TextUtilsCompat {
		// "-" counts as empty because it is used as a placeholder value.
		static boolean isEmpty(String value) {
			return value == null || value.isEmpty() || "-".equals(value);
		}
	}

	private static ArrayList<String> rupiahAmounts(List<String> lines) {
		ArrayList<String> amounts = new ArrayList<>();
		// Allows O for 0 and spaces around separators: "Rp 12. 5OO" yields "12.500" after
		// cleanAmount.
		Pattern pattern = Pattern.compile("(?i)rp\\s*([0-9oO]+(?:\\s*[.,]\\s*[0-9oO]{3})*)");
		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			while (matcher.find()) amounts.add(cleanAmount(matcher.group(1)));
		}
		return amounts;
	}

	private static ArrayList<String> allLikelyAmounts(List<String> lines) {
		ArrayList<String> amounts = new ArrayList<>();
		for (String line : lines) {
			Matcher matcher = MONEY_PATTERN.matcher(line);
			while (matcher.find()) amounts.add(cleanAmount(matcher.group(1)));
		}
		return amounts;
	}

	// Fixes OCR reading zeros as the letter O and removes spaces around separators.
	private static String cleanAmount(String value) {
		if (value == null) return "";
		return value.replace('O', '0').replace('o', '0').replaceAll("\\s*([.,])\\s*", "$1").trim();
	}

	/**
	 * An "Rp" amount wins over bare numbers, and within each kind the last match on the line is
	 * returned: "2 x Kopi Rp 18.000" gives "18.000". Bare matches are returned without
	 * cleanAmount.
	 */
	private static String lastAmount(String line) {
		Matcher rpMatcher = Pattern.compile("(?i)rp\\s*([0-9oO]+(?:\\s*[.,]\\s*[0-9oO]{3})*)").matcher(line);
		String rpValue = "";
		while (rpMatcher.find()) rpValue = cleanAmount(rpMatcher.group(1));
		if (!rpValue.isEmpty()) return rpValue;
		Matcher matcher = MONEY_PATTERN.matcher(line);
		String value = "";
		while (matcher.find()) value = matcher.group(1);
		return value;
	}
}
