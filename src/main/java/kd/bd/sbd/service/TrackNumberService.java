/*
 * Generates tracking numbers for bill headers or entry rows from a coding rule, saves them as
 * bd_tracknumber records, and deletes them by source row. autoGenerateTrackNumber sorts the rule
 * elements, loads their code items once, and builds a number for each row that has a material but
 * no tracking number. buildNumber joins the parts returned by getPart and nextSerial; the
 * max-serial records are shared in one map for the whole call. Serial records are saved before the
 * tracking numbers, and the result maps row ids to the new tracking number ids.
 */
package kd.bd.sbd.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.LotCodeRuleHelper;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>跟踪号服务</p>
 * 按跟踪号编码规则为单据（或分录行）生成跟踪号，单据行删除后释放其跟踪号。
 * 每个跟踪号记下来源实体 sourceentity、来源单据 sourcebillid 和来源行 sourceentryid（表头跟踪号为单据id）。
 */
public class TrackNumberService {

    private static final String TRACKNUMBER = "bd_tracknumber";

    private static final String MAXSERIAL = "bd_lotcoderule_maxserial";

    /**
     * Result key whose value is the set of row ids that still have stored tracking numbers but are
     * no longer on the given bills.
     */
    private static final String DELTRACKNUMBER = "DELTRACKNUMBER";

    /**
     * Result key that is set, as the only entry, when the rule yields an empty number.
     */
    private static final String ERROR = "ERROR";

    /** 截取格式：从右截取，其余从左截取 */
    private static final String CUT_RIGHT = "2";

    /**
     * 为有物料、没有跟踪号的单据或分录行生成并保存跟踪号
     *
     * @param params 单据 bills，规则 rule，实体 entityName，分录 entryName（表头时为空），
     *            字段 materialColName、tracknumberColName、storageorg、seqColName、billNumber，单据类型 billType
     * @return 行id -> 跟踪号id；DELTRACKNUMBER -> 已有跟踪号但已删除的行id；规则没有生成号码时 ERROR -> 提示
     */
    public Map<String, Object> autoGenerateTrackNumber(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject[] bills = (DynamicObject[]) params.get("bills");
        DynamicObject rule = (DynamicObject) params.get("rule");
        // If bills or rule is missing, an empty map is returned before any query or save.
        if (bills == null || rule == null) {
            return result;
        }
        // str turns absent parameters into "", so an empty entryName means the bill header itself
        // is the only row.
        String entityName = str(params.get("entityName"));
        String entryName = str(params.get("entryName"));
        String materialCol = str(params.get("materialColName"));
        String trackCol = str(params.get("tracknumberColName"));
        String orgCol = str(params.get("storageorg"));
        String billNoCol = str(params.get("billNumber"));
        // 规则元素按序号排列
        List<DynamicObject> elements = new ArrayList<>(rule.getDynamicObjectCollection("entryentity"));
        // A copy is sorted, so the rule's own entry collection is left as it is. Parts join in seq
        // order, e.g. seq 1 constant "TN", seq 2 date, seq 3 serial.
        elements.sort(Comparator.comparingInt(e -> e.getInt("seq")));
        // Code items are loaded once per call, so buildNumber does not query them for each row.
        Map<Object, DynamicObject> items = loadItems(elements);
        // serials is shared by all rows of the call, so several rows with the same key get
        // consecutive values before anything is saved.
        Map<String, DynamicObject> serials = new HashMap<>(16);
        // LinkedHashMap keeps row order for saving. rowIds records every row seen, skipped ones
        // included, for the removed-row check further down.
        Map<String, DynamicObject> trackNumbers = new LinkedHashMap<>(16);
        Set<String> rowIds = new HashSet<>(16);
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
            List<DynamicObject> rows = entryName.isEmpty() ? Collections.singletonList(bill)
                    : bill.getDynamicObjectCollection(entryName);
            if (rows == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                // Row ids are used as string keys; in header mode the row is the bill, so the id
                // is the bill id.
                String rowId = row.getPkValue().toString();
                rowIds.add(rowId);
                Object material = getValue(bill, row, materialCol, entryName);
                // A row gets no number if it has no material or already has a tracking number.
                // isEmpty also treats 0 as empty, so a zero id counts as unset.
                if (isEmpty(material) || !isEmpty(getValue(bill, row, trackCol, entryName))) {
                    continue;
                }
                String number = buildNumber(rule, elements, items, serials, bill, row, params);
                // Returning here discards the numbers built for earlier rows. The serial values
                // taken in memory are never saved, so no stored max serial advances.
                if (StringUtils.isEmpty(number)) {
                    // 还未保存任何数据，直接返回错误
                    result.clear();
                    result.put(ERROR, String.format(ResManager.loadKDString("跟踪号编码规则“%s”没有生成号码。",
                            "TrackNumberService_0", "bd-sbd-business"), rule.getString("number")));
                    return result;
                }
                DynamicObject trackNumber = BusinessDataServiceHelper.newDynamicObject(TRACKNUMBER);
                trackNumber.set("number", number);
                trackNumber.set("name", number);
                trackNumber.set("material", pk(material));
                trackNumber.set("createorg", pk(getValue(bill, row, orgCol, entryName)));
                // New tracking numbers are saved already in audited status.
                trackNumber.set("status", StatusEnum.AUDIT.getValue());
                // 未关闭
                trackNumber.set("trackstatus", "0");
                trackNumber.set("sourcebilltype", pk(params.get("billType")));
                // When the billNumber parameter is empty, the source bill number is left blank
                // instead of being read from a field.
                trackNumber.set("sourcebillno", billNoCol.isEmpty() ? "" : bill.getString(billNoCol));
                trackNumber.set("sourceentity", entityName);
                trackNumber.set("sourcebillid", bill.getPkValue());
                trackNumber.set("sourceentryid", rowId);
                trackNumbers.put(rowId, trackNumber);
            }
        }
        // Serials are saved first, so each stored max value sits beside the numbers that used it.
        // With no new numbers, nothing is saved at all.
        if (!trackNumbers.isEmpty()) {
            if (!serials.isEmpty()) {
                SaveServiceHelper.save(serials.values().toArray(new DynamicObject[0]));
            }
            SaveServiceHelper.save(trackNumbers.values().toArray(new DynamicObject[0]));
            // Primary keys are read after saving, so each row id maps to the id of its stored
            // tracking number.
            trackNumbers.forEach((rowId, trackNumber) -> result.put(rowId, trackNumber.getPkValue()));
        }
        // 已生成跟踪号但已删除的行
        Set<String> delRowIds = new HashSet<>(16);
        // Finds every tracking number stored for these bills under this entity; a source row id
        // that is not among the current rows belongs to a removed row. E.g. a bill with rows 11
        // and 12 and a stored number for row 10 puts "10" in the DELTRACKNUMBER set.
        for (DynamicObject made : QueryServiceHelper.query(TRACKNUMBER, "sourceentryid", new QFilter[] {
                new QFilter("sourceentity", "=", entityName), new QFilter("sourcebillid", "in", billIds)})) {
            String rowId = made.getString("sourceentryid");
            if (!rowIds.contains(rowId)) {
                delRowIds.add(rowId);
            }
        }
        if (!delRowIds.isEmpty()) {
            result.put(DELTRACKNUMBER, delRowIds);
        }
        return result;
    }

    /**
     * 删除为这些来源行生成的跟踪号
     *
     * @param sourceEntryIds 来源行id
     */
    public void deleteTrackNumber(List<String> sourceEntryIds) {
        // A null or empty list does nothing, so no delete is issued with an empty "in" filter.
        if (sourceEntryIds == null || sourceEntryIds.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>(sourceEntryIds.size());
        // Each id is turned into a string to match how autoGenerateTrackNumber writes
        // sourceentryid.
        for (Object id : sourceEntryIds) {
            ids.add(String.valueOf(id));
        }
        DeleteServiceHelper.delete(TRACKNUMBER, new QFilter[] {new QFilter("sourceentryid", "in", ids)});
    }

    /**
     * 按规则元素依次拼接号码，流水号按其余元素拼出的号码分别累计
     */
    private String buildNumber(DynamicObject rule, List<DynamicObject> elements, Map<Object, DynamicObject> items,
            Map<String, DynamicObject> serials, DynamicObject bill, DynamicObject row, Map<String, Object> params) {
        // Parts that come before the first serial element go to before and the rest go to after,
        // so the serial lands where the rule places it.
        StringBuilder before = new StringBuilder();
        StringBuilder after = new StringBuilder();
        DynamicObject serialElement = null;
        for (DynamicObject element : elements) {
            DynamicObject item = element.getDynamicObject("lotprop");
            if (item == null) {
                continue;
            }
            // Uses the item loaded by loadItems, and falls back to the element's own reference
            // when the item is not in the map.
            item = items.getOrDefault(item.getPkValue(), item);
            LotCodeItemTypeEnum type = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(item.getString("type"));
            if (type == null) {
                continue;
            }
            if (type == LotCodeItemTypeEnum.SERIALNUM) {
                // Only the first serial element is used; any later serial element is skipped and
                // adds nothing to the number.
                if (serialElement == null) {
                    serialElement = element;
                }
                continue;
            }
            (serialElement == null ? before : after).append(getPart(type, element, item, bill, row, params));
        }
        if (serialElement == null) {
            // With no serial element the number is just the joined parts. These may be empty,
            // which leads to the ERROR result.
            return before.toString();
        }
        // The serial key is the number without its serial part, so each prefix and suffix pair
        // keeps its own counter. E.g. before "TNA" and after "" give the key "TNA", while rows
        // producing "TNB" count separately.
        return before + nextSerial(rule, serialElement, before.toString() + after, serials) + after;
    }

    /**
     * 固定值取设置值；日期取单据设置的日期字段（没有时取当前日期）按格式输出；文本、序列取单据设置的字段值，截取模式下截取补位
     */
    private String getPart(LotCodeItemTypeEnum type, DynamicObject element, DynamicObject item, DynamicObject bill,
            DynamicObject row, Map<String, Object> params) {
        if (type == LotCodeItemTypeEnum.CONST) {
            // A constant part is the element's settingvalue as it stands, or "" when unset.
            return str(element.getString("settingvalue"));
        }
        Object value = getItemFieldValue(item, bill, row, params);
        if (type == LotCodeItemTypeEnum.DATE) {
            String format = str(element.getString("format")).trim();
            // An empty format falls back to yyyyMMdd. A field value that is not a Date, null
            // included, is replaced by the current server time. A malformed pattern makes
            // SimpleDateFormat throw IllegalArgumentException.
            return new SimpleDateFormat(format.isEmpty() ? "yyyyMMdd" : format)
                    .format(value instanceof Date ? (Date) value : TimeServiceHelper.now());
        }
        // 序列没有设置字段时取分录行号
        if (value == null && type == LotCodeItemTypeEnum.SEQ && row != bill) {
            value = row.get(str(params.get("seqColName")));
        }
        // A reference value contributes its number, any other value its toString, and null gives
        // "".
        String text = value instanceof DynamicObject ? str(((DynamicObject) value).getString("number")) : str(value);
        // Only cut mode trims or pads the text; other modes return it unchanged.
        if (UseModeEnum.CUT == UseModeEnum.getUseModeEnumEnumByValue(element.getString("attusingmode"))) {
            return cut(text, element);
        }
        return text;
    }

    /**
     * 截取长度位，不足时用补位符号补足；格式 2 从右截取、左边补位，其余从左截取、右边补位
     */
    private String cut(String text, DynamicObject element) {
        int length = element.getInt("length");
        boolean fromRight = CUT_RIGHT.equals(str(element.getString("format")).trim());
        // For length 4 and text "ABCDEF", cutting from the right gives "CDEF" and from the left
        // gives "ABCD".
        if (text.length() > length) {
            text = fromRight ? text.substring(text.length() - length) : text.substring(0, length);
        }
        String addChar = str(element.getString("addchar")).trim();
        StringBuilder pad = new StringBuilder();
        // Only the first character of addchar is used for padding, and an empty addchar means no
        // padding, so a short value stays short. E.g. "AB" with length 4, addchar "0" and cutting
        // from the right gives "00AB".
        for (int i = text.length(); i < length && !addChar.isEmpty(); i++) {
            pad.append(addChar.charAt(0));
        }
        return fromRight ? pad + text : text + pad;
    }

    /**
     * 取下一个流水号：首个为设置值，之后每次加步长，补零到长度位；最大流水号按规则和号码其余部分记录
     */
    private String nextSerial(DynamicObject rule, DynamicObject element, String serialKey,
            Map<String, DynamicObject> serials) {
        // The in-call map is checked first, so rows sharing a key within one call continue one
        // counter instead of each reading the same stored max.
        DynamicObject serial = serials.get(serialKey);
        if (serial == null) {
            DynamicObject[] stored = BusinessDataServiceHelper.load(MAXSERIAL, "id,lotcoderule,serialkey,maxserial",
                    new QFilter[] {new QFilter("lotcoderule", "=", rule.getPkValue()), new QFilter("serialkey", "=", serialKey)});
            // An existing stored record for this rule and key is reused. Otherwise a new one
            // starts at 0 and is saved later by autoGenerateTrackNumber.
            if (stored.length > 0) {
                serial = stored[0];
            } else {
                serial = BusinessDataServiceHelper.newDynamicObject(MAXSERIAL);
                serial.set("lotcoderule", rule.getPkValue());
                serial.set("serialkey", serialKey);
                serial.set("maxserial", 0L);
            }
            serials.put(serialKey, serial);
        }
        long max = serial.getLong("maxserial");
        String start = str(element.getString("settingvalue")).trim();
        // The first value is settingvalue when it is a positive integer, and 1 otherwise; each
        // later value adds step, with a minimum of 1. E.g. start "5" and step 2 give 5, 7, 9.
        long value = max == 0L ? (LotCodeRuleHelper.isInteger(start) ? Long.parseLong(start) : 1L)
                : max + Math.max(1, element.getInt("step"));
        serial.set("maxserial", value);
        StringBuilder number = new StringBuilder(String.valueOf(value));
        // Zeros are added in front up to the set length, e.g. 7 with length 4 gives "0007"; longer
        // values are not cut.
        while (number.length() < element.getInt("length")) {
            number.insert(0, '0');
        }
        return number.toString();
    }

    /**
     * 编码项中为本单据设置的字段的值，没有设置时为null
     */
    private Object getItemFieldValue(DynamicObject item, DynamicObject bill, DynamicObject row, Map<String, Object> params) {
        String entityName = str(params.get("entityName"));
        // The first setting row whose billentity id equals entityName and whose field is not blank
        // decides the value; later matching rows are ignored.
        for (DynamicObject setting : item.getDynamicObjectCollection("entryentity")) {
            String field = str(setting.getString("field")).trim();
            if (entityName.equals(setting.getString("billentity.id")) && !field.isEmpty()) {
                return getValue(bill, row, field, str(params.get("entryName")));
            }
        }
        return null;
    }

    /**
     * 取字段值：以分录标识开头的字段从分录行取，其余从单据取
     */
    private Object getValue(DynamicObject bill, DynamicObject row, String field, String entryName) {
        int dot = field.indexOf('.');
        // With entryName "billentry", the field "billentry.qty" is read from the row and "billno"
        // from the bill. In header mode row == bill, so every field is read from the bill.
        if (row != bill && dot > 0 && field.substring(0, dot).equals(entryName)) {
            return row.get(field.substring(dot + 1));
        }
        return bill.get(field);
    }

    /**
     * Collects the distinct item ids of the elements and loads them from cache in one call, keyed
     * by primary key. With no ids it returns an empty map without a query.
     */
    private Map<Object, DynamicObject> loadItems(List<DynamicObject> elements) {
        Set<Object> itemIds = new HashSet<>(elements.size());
        for (DynamicObject element : elements) {
            DynamicObject item = element.getDynamicObject("lotprop");
            if (item != null) {
                itemIds.add(item.getPkValue());
            }
        }
        if (itemIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache("bd_lotcodeitem", "type,entryentity.billentity,entryentity.field",
                new QFilter[] {new QFilter("id", "in", itemIds)});
    }

    private static boolean isEmpty(Object value) {
        // Null, blank strings and numeric zero all count as empty.
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Number && ((Number) value).longValue() == 0L;
    }

    private static Object pk(Object value) {
        // A reference value becomes its primary key; any other value passes through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }
}
