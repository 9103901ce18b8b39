// Stand-in of the tax-control invoicing component (开票组件) that drives the tax devices: keeps each device's invoice rolls, current numbers, chosen roll and the invoices given out on it (blank-voided here, issued through the tax invoice service stand-in's component channel, which numbers them from these rolls), and answers, voids and syncs from them.
package stub.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OutsideServer;

public final class ComponentServer {

    private static final String PREFIX = "/component/";
    /** Invoices in a roll the device holds. */
    private static final int ROLL_SIZE = 50;
    /** Single-invoice limit the device reports for every kind it issues. */
    private static final String SINGLE_LIMIT = "100000.00";
    /** 航信 kind codes: special, normal, roll, e-normal, e-special, vehicle. */
    private static final String[] KINDS = {"0", "2", "41", "51", "61", "12"};

    /** Seeded rows giving a device its rolls (equipmentno, invoicetype, invoice_code, invoice_num, amount); else one roll a kind. */
    private static final String SEEDED_ROLLS = "stub_component_roll";

    /** device -> kind -> rolls. */
    private static final Map<String, Map<String, List<JSONObject>>> ROLLS = new LinkedHashMap<>();
    /** device -> kind -> index of the chosen roll. */
    private static final Map<String, Map<String, Integer>> CHOSEN = new LinkedHashMap<>();
    /** device -> invoices the device gave out: blank-voided ones (device fields) and issued ones (as the tax invoice service keeps them). */
    private static final Map<String, List<JSONObject>> ISSUED = new LinkedHashMap<>();

    private ComponentServer() {
    }

    public static void register() {
        synchronized (TaxInvoiceServer.lock()) {
            ROLLS.clear();
            CHOSEN.clear();
            ISSUED.clear();
        }
        OutsideServer.route(PREFIX, req -> {
            String client = req.path.substring(PREFIX.length());
            synchronized (TaxInvoiceServer.lock()) {
                if ("getClientOnline".equals(client)) {
                    return online(JSON.parseArray(req.body));
                }
                return answer(client, JSON.parseObject(req.body));
            }
        });
    }

    /** One device for its client name (tenant + equipment number) and its equipment number. */
    private static String device(String name) {
        for (String known : ROLLS.keySet()) {
            if (known.endsWith(name) || name.endsWith(known)) {
                return known;
            }
        }
        ROLLS.put(name, new LinkedHashMap<>());
        return name;
    }

    /** The roll of a kind an invoice is issued from: the one with the code asked for, else the chosen one (called under the shared lock). */
    static JSONObject roll(String equipmentNo, String kind, String invoiceCode) {
        String device = device(equipmentNo);
        List<JSONObject> rolls = rolls(device, kind);
        for (int i = 0; invoiceCode != null && i < rolls.size(); i++) {
            if (invoiceCode.equals(rolls.get(i).getString("invoice_code"))) {
                CHOSEN.computeIfAbsent(device, k -> new LinkedHashMap<>()).put(kind, i);
                return rolls.get(i);
            }
        }
        return current(device, kind);
    }

    /** Gives out the roll's next number. */
    static String take(JSONObject roll) {
        String no = nextNumber(roll);
        roll.put("remainder", String.valueOf(roll.getIntValue("remainder") - 1));
        return no;
    }

    /** An invoice the tax invoice service issued on the device. */
    static void keep(String equipmentNo, JSONObject invoice) {
        ISSUED.computeIfAbsent(device(equipmentNo), k -> new ArrayList<>()).add(invoice);
    }

    /** An invoice as the device gives it (device fields; date yyyyMMddHHmmss, kind code fplx, order number ddh). */
    private static JSONObject view(JSONObject invoice) {
        if (invoice.containsKey("fphm")) {
            return invoice;
        }
        JSONObject fp = TaxInvoiceServer.toBw(invoice);
        fp.put("fplx", TaxInvoiceServer.DEVICE_KIND.get(invoice.getString("invoicetype")));
        fp.put("kprq", invoice.getString("issuetime").replaceAll("[^0-9]", ""));
        fp.put("ddh", invoice.getString("orderno"));
        fp.put("jqbh", invoice.getString("jqbh"));
        return fp;
    }

    /** Every client asked about is connected: the stand-in is one running component with its devices attached. */
    private static String online(JSONArray clients) {
        JSONArray data = new JSONArray();
        for (int i = 0; clients != null && i < clients.size(); i++) {
            JSONObject client = (JSONObject) clients.getJSONObject(i).clone();
            client.put("onlineStatus", "1");
            data.add(client);
        }
        JSONObject answer = result("0000", "");
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static String answer(String client, JSONObject request) {
        JSONObject sjd = request.getJSONObject("sjd") == null ? new JSONObject() : request.getJSONObject("sjd");
        String czlx = request.getString("czlx");
        String device = device(client);
        switch (czlx == null ? "" : czlx) {
            case "1":
                return result("0000", "打印成功").toJSONString();
            case "6":
                return abolish(device, sjd);
            case "10":
                return diskInfo(device);
            case "11":
                return invoiceInfo(device, request.getString("invoice_type"));
            case "12":
                return chooseRoll(device, sjd);
            case "13":
                return printers(client);
            case "38":
                return issued(device, sjd);
            case "56":
                return monthSummary(device, sjd);
            default:
                return result("9999", "不支持的操作类型：" + czlx).toJSONString();
        }
    }

    private static List<JSONObject> rolls(String client, String kind) {
        return ROLLS.computeIfAbsent(client, k -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> {
            List<JSONObject> rolls = new ArrayList<>();
            for (DynamicObject seeded : DataStore.select(SEEDED_ROLLS, null)) {
                if (client.endsWith(seeded.getString("equipmentno")) && kind.equals(TaxInvoiceServer.DEVICE_KIND.get(seeded.getString("invoicetype")))) {
                    JSONObject roll = new JSONObject(true);
                    roll.put("invoice_code", seeded.getString("invoice_code"));
                    roll.put("invoice_num", seeded.getString("invoice_num"));
                    roll.put("amount", String.valueOf(seeded.getInt("amount")));
                    roll.put("remainder", String.valueOf(seeded.getInt("amount")));
                    roll.put("select", rolls.isEmpty() ? "1" : "0");
                    rolls.add(roll);
                }
            }
            if (!rolls.isEmpty()) {
                return rolls;
            }
            JSONObject roll = new JSONObject(true);
            roll.put("invoice_code", String.format("%03d%09d", Integer.parseInt(kind), Math.abs((long) client.hashCode()) % 1000000000L));
            roll.put("invoice_num", "00000001");
            roll.put("amount", String.valueOf(ROLL_SIZE));
            roll.put("remainder", String.valueOf(ROLL_SIZE));
            roll.put("select", "0");
            rolls.add(roll);
            return rolls;
        });
    }

    private static JSONObject current(String client, String kind) {
        List<JSONObject> rolls = rolls(client, kind);
        int chosen = CHOSEN.computeIfAbsent(client, k -> new LinkedHashMap<>()).getOrDefault(kind, 0);
        return rolls.get(chosen);
    }

    static String nextNumber(JSONObject roll) {
        int used = roll.getIntValue("amount") - roll.getIntValue("remainder");
        return String.format("%08d", Long.parseLong(roll.getString("invoice_num")) + used);
    }

    private static String invoiceInfo(String client, String kind) {
        if (kind == null || kind.isEmpty()) {
            return result("9999", "发票种类不能为空").toJSONString();
        }
        JSONObject roll = current(client, kind);
        JSONObject info = new JSONObject(true);
        info.put("invoice_code", roll.getString("invoice_code"));
        info.put("invoice_num", nextNumber(roll));
        info.put("remainder", roll.getString("remainder"));
        JSONObject data = new JSONObject(true);
        data.put("info", info);
        data.put("volumn", rolls(client, kind));
        JSONObject answer = result("0000", "");
        answer.put("sjd", data);
        return answer.toJSONString();
    }

    private static String chooseRoll(String client, JSONObject sjd) {
        String kind = sjd.getString("kpzl");
        List<JSONObject> rolls = rolls(client, kind);
        for (int i = 0; i < rolls.size(); i++) {
            JSONObject roll = rolls.get(i);
            if (roll.getString("invoice_code").equals(sjd.getString("fpdm"))) {
                CHOSEN.computeIfAbsent(client, k -> new LinkedHashMap<>()).put(kind, i);
                rolls.forEach(r -> r.put("select", "0"));
                roll.put("select", "1");
                return result("0", "").toJSONString();
            }
        }
        return result("9999", "设备中没有发票代码为" + sjd.getString("fpdm") + "的发票卷").toJSONString();
    }

    private static String diskInfo(String client) {
        JSONObject roll = current(client, "12");
        JSONObject data = new JSONObject(true);
        data.put("jdcfpdm", roll.getString("invoice_code"));
        data.put("jdcfphm", roll.getIntValue("remainder") > 0 ? nextNumber(roll) : "00000000");
        JSONArray limits = new JSONArray();
        for (String kind : KINDS) {
            JSONObject limit = new JSONObject(true);
            limit.put("fplx", kind);
            limit.put("dzkpxe", new BigDecimal(SINGLE_LIMIT));
            limits.add(limit);
        }
        data.put("xelist", limits);
        JSONObject answer = result("0000", "");
        answer.put("sjd", data);
        return answer.toJSONString();
    }

    private static String printers(String client) {
        JSONObject printer = new JSONObject(true);
        printer.put("name", client + "-printer");
        JSONObject data = new JSONObject(true);
        data.put("printers", new JSONArray(java.util.Collections.singletonList(printer)));
        data.put("default_printer", printer.getString("name"));
        JSONObject answer = result("0000", "");
        answer.put("sjd", data);
        return answer.toJSONString();
    }

    /** With a code and number: voids that invoice the device gave out; without: voids the next blank one. */
    private static String abolish(String client, JSONObject sjd) {
        List<JSONObject> issued = ISSUED.computeIfAbsent(client, k -> new ArrayList<>());
        String no = sjd.getString("fphm");
        if (no != null && !no.isEmpty()) {
            for (JSONObject invoice : issued) {
                if (!invoice.containsKey("fphm") && no.equals(invoice.getString("invoiceno")) && invoice.getString("invoicecode").equals(sjd.getString("fpdm"))) {
                    String refused = TaxInvoiceServer.abolish(invoice, sjd.getString("zfr"));
                    return refused == null ? result("6011", "作废成功").toJSONString() : result("6012", refused).toJSONString();
                }
                if (no.equals(invoice.getString("fphm")) && invoice.getString("fpdm").equals(sjd.getString("fpdm"))) {
                    if ("1".equals(invoice.getString("fpzt"))) {
                        return result("6012", "发票已作废").toJSONString();
                    }
                    invoice.put("fpzt", "1");
                    invoice.put("zfr", sjd.getString("zfr"));
                    return result("6011", "作废成功").toJSONString();
                }
            }
            return result("6012", "设备中没有该发票").toJSONString();
        }
        String kind = sjd.getString("kpzl");
        JSONObject roll = current(client, kind);
        int remainder = roll.getIntValue("remainder");
        if (remainder <= 0) {
            return result("6013", "发票卷已用完").toJSONString();
        }
        JSONObject blank = new JSONObject(true);
        blank.put("fpdm", roll.getString("invoice_code"));
        blank.put("fphm", nextNumber(roll));
        blank.put("fplx", kind);
        blank.put("kprq", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        blank.put("fpzt", "1");
        blank.put("kbzf", "1");
        blank.put("zfr", sjd.getString("zfr"));
        blank.put("hjje", BigDecimal.ZERO);
        blank.put("hjse", BigDecimal.ZERO);
        issued.add(blank);
        roll.put("remainder", String.valueOf(remainder - 1));
        JSONObject answer = result("6011", "作废成功");
        answer.put("sjd", blank);
        return answer.toJSONString();
    }

    /** Invoices the device gave out in a date range (yyyyMMdd), paged by mysl and ymxh. */
    private static String issued(String client, JSONObject sjd) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject kept : ISSUED.computeIfAbsent(client, k -> new ArrayList<>())) {
            JSONObject invoice = view(kept);
            String day = invoice.getString("kprq").substring(0, 8);
            String kind = sjd.getString("kpzl");
            if ((kind == null || kind.isEmpty() || kind.equals(invoice.getString("fplx")))
                    && day.compareTo(sjd.getString("kssj")) >= 0 && day.compareTo(sjd.getString("jzsj")) <= 0) {
                found.add(invoice);
            }
        }
        int size = Math.max(1, sjd.getIntValue("mysl"));
        int page = Math.max(0, sjd.getIntValue("ymxh"));
        JSONObject data = new JSONObject(true);
        data.put("zjsl", found.size());
        data.put("fpjh", found.subList(Math.min(found.size(), page * size), Math.min(found.size(), (page + 1) * size)));
        JSONObject answer = result("0000", "");
        answer.put("sjd", data);
        return answer.toJSONString();
    }

    /**
     * Counts and sums of one kind's invoices in a month (nf, yf): those the device gave out (blank-voided or issued). Blue (zs) and red (fs) count every invoice,
     * voided ones also count as voided blue (zf) or red (ff); red sums are given as positive figures, and the actual
     * sales (sjxs) are blue less red less voided blue plus voided red.
     */
    private static String monthSummary(String client, JSONObject sjd) {
        String month = sjd.getString("nf") + sjd.getString("yf");
        String kind = sjd.getString("fplx");
        List<JSONObject> invoices = new ArrayList<>();
        for (JSONObject kept : ISSUED.computeIfAbsent(client, k -> new ArrayList<>())) {
            JSONObject invoice = view(kept);
            if (invoice.getString("kprq").startsWith(month) && kind.equals(invoice.getString("fplx"))) {
                invoices.add(invoice);
            }
        }
        int[] counts = new int[4];
        BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal[] taxes = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (JSONObject invoice : invoices) {
            int red = invoice.getBigDecimal("hjje").signum() < 0 ? 1 : 0;
            for (int slot = red; slot < 4; slot += 2) {
                counts[slot]++;
                amounts[slot] = amounts[slot].add(invoice.getBigDecimal("hjje").abs());
                taxes[slot] = taxes[slot].add(invoice.getBigDecimal("hjse").abs());
                if (!"1".equals(invoice.getString("fpzt"))) {
                    break;
                }
            }
        }
        String[] names = {"zs", "fs", "zf", "ff"};
        JSONObject data = new JSONObject(true);
        for (int i = 0; i < names.length; i++) {
            data.put(names[i] + "fpfs", counts[i]);
            data.put(names[i] + "fpljje", amounts[i]);
            data.put(names[i] + "fpljse", taxes[i]);
        }
        data.put("sjxsje", amounts[0].subtract(amounts[1]).subtract(amounts[2]).add(amounts[3]));
        data.put("sjxsse", taxes[0].subtract(taxes[1]).subtract(taxes[2]).add(taxes[3]));
        JSONObject answer = result("0000", "");
        answer.put("sjd", data);
        return answer.toJSONString();
    }

    private static JSONObject result(String errcode, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        return answer;
    }
}
