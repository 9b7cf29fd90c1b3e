/*
 * Draws a pie chart of asset net amounts, grouped by root asset category or by depreciation
 * department, for the organisation and depreciation use chosen on the parent page. Creation and
 * tab switches call init, which finds the organisation's main book, builds the amount and
 * percentage formats kept in two fields, and calls showChart for the matching chart. getChartData
 * sums finance-card net amounts per group for the book's current period and for the period from
 * FaBizUtils.queryYoYPeriod, scales them to units of 10000 and writes share and change text into
 * each legend entry. When data or a usable main book is missing, the empty-view panels are shown
 * instead.
 */
package kd.fi.fa.formplugin;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormUtils;

/**
 * 资产分布表单插件
 */
public class MainPageAssetDistributionCard extends AbstractFormPlugin implements TabSelectListener {
    private static final Log log = LogFactory.getLog(MainPageAssetDistributionCard.class);
    private static final String ASSETDISTRITABAP = "assetdistritabap";// 资产分布页签控件
    private static final String PANEL_TYPE = "typepanel";// 类型视角数据面板
    private static final String PANEL_TYPE_EMPTY = "typeemptypanel";// 类型视角空视图数据面板
    private static final String PANEL_DEPT = "deptpanel";// 部门视角数据面板
    private static final String PANEL_DEPT_EMPTY = "deptemptypanel";// 部门视角空视图数据面板

    private static final String TYPETAB = "typetab";// 类型视角页签
    private static final String DEPTTAB = "depttab";// 部门视角页签
    private static final String TYPECHART = "typechart";// 类型视角图表
    private static final String DEPTCHART = "deptchart";// 部门视角图表
    private static final String LABELAP = "labelap";// 标签AP

    // 万元单位
    private final BigDecimal THOUSAND = new BigDecimal(10000);

    // 饼状图显示标签页个数
    private static final int LIMIT_COUNT = 7;

    /**
     * Formats for amounts and for percentages, built by initFormat from the user's format
     * settings; they are only set once init has found a main book, and showChart and getChartData
     * read them afterwards.
     */
    private Format currencyFormat;
    private Format numberFormat;

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows the category view as soon as the card's data is created, before any tab has been
        // clicked.
        super.afterCreateNewData(e);
        // 界面生成时，初始化类型视角饼状图
        init(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the tab control so switching between the category and
        // department tabs calls tabSelected.
        super.registerListener(e);
        Tab tab = this.getControl(ASSETDISTRITABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Each tab switch rebuilds its chart from fresh queries; keys other than the two known
        // tabs are ignored.
        String key = e.getTabKey();
        switch (key) {
            case TYPETAB:
                init(false);
                break;
            case DEPTTAB:
                init(true);
                break;
            default:
                break;
        }
    }

    private void init(boolean isDept) {
        // The organisation and depreciation use are read from the parent page's model; a value of
        // 0 for either means nothing is chosen, and only the empty view is shown.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取父视图卡片上的组织信息
        IDataModel idm =
                getView().getViewNoPlugin(formShowParameter.getParentPageId()).getModel();
        long orgId = FaFormUtils.getCardOrg(idm);
        long depreUseId = FaFormUtils.getCardDepreUse(idm);
        // The unit label is set on every call, even when the empty view ends up shown.
        Label label = this.getView().getControl(LABELAP);
        label.setText(new LocaleString(ResManager.loadKDString("（万元）",
                "MainPageAssetDistributionCard_0", "fi-fa-formplugin", new Object[0])).getLocaleValue());

        if (orgId == 0 || depreUseId == 0) {
            setDataPanelVisible(true);
        } else {
            DynamicObject mainBook = null;
            // A KDBizException from the main-book lookup is treated as having no main book: the
            // empty view is shown and nothing else runs.
            try {
                mainBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
            } catch (KDBizException e) {
                // 异常时 认为 主账簿不存在
                setDataPanelVisible(true);
                return;
            }
            DynamicObject basecurrency = mainBook.getDynamicObject("basecurrency");
            // The formats must be built before the chart is drawn, because getChartData and
            // showChart format every amount and percentage with them.
            initFormat(basecurrency);
            Long bookId = mainBook.getLong("id");
            DynamicObject curperiod = mainBook.getDynamicObject("curperiod");
            DynamicObject enableperiod = mainBook.getDynamicObject("startperiod");
            // Without a current period or a start period there is no period range to query, so the
            // chart is not drawn.
            if (curperiod == null || enableperiod == null) {
                setDataPanelVisible(true);
                return;
            } else {
                initChart(orgId, depreUseId, curperiod, isDept, basecurrency, enableperiod);
            }
        }
    }

    /**
     * Starts from the current user's format settings and replaces the currency symbol with the
     * base currency's sign, or an empty string when there is no base currency; both formats get at
     * least two fraction digits, so 5 prints as 5.00 with the user's separators.
     */
    private void initFormat(DynamicObject basecurrency) {
        String currencySign = "";
        int currencyAmtprecision = 2;
        if (basecurrency != null) {
            currencySign = basecurrency.getString("sign");
        }
        FormatObject fobj = InteServiceHelper.getUserFormat(ContextUtil.getUserId());
        // 使用币别符号
        fobj.getCurrencyFormat().setCurrencySymbols(currencySign);
        // 金额精度
        fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
        fobj.getNumberFormat().setMinimumFractionDigits(2);// 此处数量定义为2位
        currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        // 得到用户数量格式，只有精度有区别
        numberFormat = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
    }

    private void initChart(Long orgId, Long depreUseId, DynamicObject curperiod, boolean isDept, DynamicObject basecurrency, DynamicObject enableperiod) {
        // Picks the department chart or the category chart control; both are filled by the same
        // showChart logic.
        if (isDept) {
            showChart(DEPTCHART, orgId, depreUseId, curperiod, true, basecurrency, enableperiod);
        } else {
            showChart(TYPECHART, orgId, depreUseId, curperiod, false, basecurrency, enableperiod);
        }

    }

    private void showChart(String charName, Long orgId, Long depreUseId, DynamicObject curperiod, Boolean isDept, DynamicObject basecurrency, DynamicObject enableperiod) {
        // 1、获取图表实例
        PieChart chart = (PieChart) this.getControl(charName);
        // 2、清空
        chart.clearData();
        // 3、创建系列实例
        String seriesName = String.format(ResManager.loadKDString("资产分布(%s)",
                "MainPageAssetDistributionCard_11", "fi-fa-formplugin", new Object[0])
                , isDept ?
                        ResManager.loadKDString("部门", "MainPageAssetDistributionCard_12",
                                "fi-fa-formplugin", new Object[0])
                        : ResManager.loadKDString("分类", "MainPageAssetDistributionCard_3",
                        "fi-fa-formplugin", new Object[0]));
        PieSeries series = chart.createSeries(seriesName);
        DataSource dataSource = getChartData(orgId, depreUseId, curperiod, isDept, basecurrency, enableperiod);
        List<ItemValue> itemList = dataSource.itemList;
        // Toggles the data and empty panels by whether any legend item exists, so an organisation
        // with no matching finance cards shows the empty view while the chart is still configured
        // behind it.
        setDataPanelVisible(itemList.isEmpty());
        // 6、设置数据明细
        ItemValue[] itemArr = itemList.toArray(new ItemValue[itemList.size()]);
        series.setData(itemArr);
        // 7、自定义图形样式
        Map<String, Object> itemNormalStyle = series.getItemNormalStyle();
        // Labels and their guide lines are hidden in the normal state, leaving the legend on the
        // right to carry names and numbers.
        Map<String, Object> lableMap = new HashMap<>();
        // 不显示
        lableMap.put("show", false);
        lableMap.put("position", "center");
        itemNormalStyle.put("label", lableMap);
        // 引导线
        Map<String, Object> lableLineMap = new HashMap<>();
        // 不显示
        lableLineMap.put("show", false);
        itemNormalStyle.put("labelLine", lableLineMap);
        // 8、设置图形位置、颜色、样式
        // 外内径
        series.setRadius("50%", "70%");
        // 位置
        series.setCenter("32%", "50%");

        // The series property map is read through reflection so its itemStyle entry can get an
        // emphasis setting that keeps labels hidden on hover as well.
        Map<String, Object> values = getValues(series);
        setEmphasisLabel(values);
        // 显示提示信息
        chart.setShowTooltip(true);
        chart.addTooltip("trigger", "item");
        // The tooltip formatter runs as JavaScript on the item name, which is the full legend
        // text: if it ends with '}', as when getCurDirectionStr appended {r|↑}, the last five
        // characters are cut and the arrow (the second to last character) is added after a space,
        // so the rich-text markup is not shown raw; otherwise the name is shown as it is.
        chart.addTooltip("formatter", "function(a,b,c){" +
                        "if(a.name.substr(a.name.length-1,1)!='}'){"
                        + "return a.name" +
                        "}else { " +
                        "return  a.name.substr(0,a.name.length-5)+' '+a.name.substr(a.name.length-2,1); " +
                        "}" +
                        "}"

        );
        //["tooltip","formatter"]
        ArrayList<Object> list = new ArrayList<>();
        list.add("tooltip");
        list.add("formatter");
        // addFuncPath gets the key path tooltip then formatter, the place where the JavaScript
        // function text above was stored.
        chart.addFuncPath(list);

        // 显示图例
        chart.setLegendAlign(XAlign.right, YAlign.center);
        // padding 上、右、下、左
        chart.setLegendPropValue("padding", new Integer[]{90, 5, 85, 33});
        // left right center align
        chart.setLegendPropValue("align", "left");
        // 纵向：vertical 横向 horizontal
        chart.setLegendPropValue("orient", "vertical");
        // Each legend entry shows the item name, which is the whole multi-line text from
        // getChartData; textStyle supplies the rich styles r and g that colour the arrows inside
        // it.
        chart.setLegendPropValue("formatter", "{name}");
        Map<String, Object> legendStyleMap = getLegendStyleMap();
        chart.setLegendPropValue("textStyle", legendStyleMap);
        chart.setLegendPropValue("type", "scroll");


        // 显示标题
        chart.setShowTitle(true);
        chart.setTitlePropValue("text", ResManager.loadKDString("资产总金额", "MainPageAssetDistributionCard_4",
                "fi-fa-formplugin", new Object[0]));
        // The subtitle shows the total from getChartData, already in units of 10000, formatted
        // with the base currency's symbol.
        if (THOUSAND.compareTo(new BigDecimal(10000)) == 0) {
            chart.setTitlePropValue("subtext", String.format(ResManager.loadKDString("%1$s%2$s",
                    "MainPageAssetDistributionCard_5", "fi-fa-formplugin", new Object[0]), "", currencyFormat.format(dataSource.total)));
        } else {
            chart.setTitlePropValue("subtext", String.format(ResManager.loadKDString("%1$s%2$s",
                    "MainPageAssetDistributionCard_6", "fi-fa-formplugin", new Object[0]), "", currencyFormat.format(dataSource.total)));
        }
        // The title is placed at 32% across, the same as the ring centre, so it appears inside the
        // ring.
        chart.setTitlePropValue("x", "32%");
        chart.setTitlePropValue("y", "center");
        chart.setTitlePropValue("textAlign", "center");

        chart.refresh();
    }

    private Map<String, Object> getLegendStyleMap() {
        // Rich-text styles keyed r and g, matching the {r|↑} and {g|↓} markers from
        // getCurDirectionStr: increases are shown in bold red and decreases in bold green.
        Map<String, Object> legendStyleMap = new HashMap<>();

        Map<String, Object> rich = new HashMap<>();
        Map<String, Object> firstStyle = new HashMap<>();
        firstStyle.put("color", "red");
        firstStyle.put("fontWeight", "'bold'");

        Map<String, Object> secondStyle = new HashMap<>();
        secondStyle.put("color", "green");
        secondStyle.put("fontWeight", "bold");

        rich.put("r", firstStyle);
        rich.put("g", secondStyle);
        legendStyleMap.put("rich", rich);
        return legendStyleMap;
    }

    private Map<String, Object> getValues(PieSeries series) {
        // Calls the declared getValues method of kd.bos.form.chart.Series through reflection to
        // reach the series' property map; any failure is logged and rethrown as a KDBizException
        // carrying the exception text, which stops the chart from being drawn.
        try {
            Class<?> clazz = Class.forName("kd.bos.form.chart.Series");
            Method getValues = clazz.getDeclaredMethod("getValues");
            ReflectionUtils.makeAccessible(getValues);
            return (Map<String, Object>) getValues.invoke(series, (Object[]) null);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    private void setEmphasisLabel(Map<String, Object> values) {
        // A null values map leaves the series as it is; otherwise an emphasis entry with hidden
        // label and label line is put under the map stored as itemStyle.
        if (values == null) {
            return;
        }
        Map<String, Object> itemStyle = (Map<String, Object>) values.get("itemStyle");
        Map<String, Object> emphasisMap = new HashMap<>();


        Map<String, Object> labelMap = new HashMap<>();
        // 文字大小
        Map<String, Object> textStyleMap = new HashMap<>();
        textStyleMap.put("fontSize", "24");
        textStyleMap.put("fontWeight", "bold");
        // 不显示
        labelMap.put("show", false);
        labelMap.put("textStyle", textStyleMap);
        emphasisMap.put("label", labelMap);
        // 引导线
        Map<String, Object> lableLineMap = new HashMap<>();
        // 不显示
        lableLineMap.put("show", false);
        emphasisMap.put("labelLine", lableLineMap);
        itemStyle.put("emphasis", emphasisMap);
    }

    private DataSource getChartData(Long orgId, Long depreUseId, DynamicObject curperiod, Boolean isDept, DynamicObject basecurrency, DynamicObject enableperiod) {
        // Builds one legend item per group of the current period, in the order of curData.itemMap,
        // which keeps the descending-amount order from queryFinCard.
        DataSource result = new DataSource();
        // 数据精度
        int amtprecision = 2;
        // Seven colours used in turn: the eighth item reuses the first colour because of curPos %
        // colorList.size().
        final List<String> colorList = new ArrayList<String>() {
            {
                add("#F2637B");
                add("#975FE4");
                add("#3AA0FF");
                add("#36CBCB");
                add("#4DCB73");
                add("#FFAE8B");
                add("#FAD337");
            }
        };
        // 当前数据
        ItemDataResult curData = getItemValue(orgId, depreUseId, curperiod, isDept, enableperiod, 0);
        // 转换为万元并平衡尾差
        curData = adjustDataChartData(curData, amtprecision);

        // The comparison period is queried only for the current period's group keys, so both
        // results line up key by key and a group present only in the comparison period is left
        // out.
        ItemDataResult prevData = getPreItemValue(orgId, depreUseId, curperiod, isDept, enableperiod, new ArrayList<>(curData.itemMap.keySet()), 0);
        prevData = adjustDataChartData(prevData, amtprecision);

        // The total is curData.total after scaling, so percentages are taken in the same unit as
        // the item values.
        BigDecimal totalValue = curData.total;

        String format = "";
        if (THOUSAND.compareTo(new BigDecimal(10000)) == 0) {
            // The format arguments are the group name, the share with a percent sign, an empty
            // prefix, the formatted amount, the year-on-year text and the arrow markup; %n puts
            // the share on a second line.
            format = ResManager.loadKDString("%1$s:%n%2$s%%    (%3$s%4$s)   %5$s%6$s",
                    "MainPageAssetDistributionCard_7", "fi-fa-formplugin", new Object[0]);
        } else {
            format = ResManager.loadKDString("%1$s:%n%2$s%%    (%3$s%4$s)   %s5$%6$s",
                    "MainPageAssetDistributionCard_8", "fi-fa-formplugin", new Object[0]);
        }

        // 未限制条数，全部处理，在饼状图里其余项显示可能显示为0.00的部分
        int curPos = 0;
        List<ItemValue> itemList = new ArrayList<>(curData.itemMap.size());
        for (String type : curData.itemMap.keySet()) {
            BigDecimal curValue = (BigDecimal) curData.itemMap.get(type).getValue();
            // 获取名称
            String curTypeName = curData.itemMap.get(type).getName();
            // Share of the total to two decimals, rounded half up: 1.23 out of 1.91 gives 123 /
            // 1.91 = 64.397, shown as 64.40; a zero total gives 0 instead of dividing by zero.
            BigDecimal curPer = totalValue.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : curValue.multiply(FaBigDecimalUtil.HUNDRED).divide(totalValue, 2, RoundingMode.HALF_UP);
            String curPerStr = numberFormat.format(curPer);
            // 前数据item
            Boolean existst = false;
            BigDecimal curPrevData = new BigDecimal(0);
            // 同比增长
            BigDecimal ratioValue = new BigDecimal(0);
            // existst is true only when prevData has an entry for the group; otherwise curPrevData
            // stays 0.
            if (prevData.itemMap.containsKey(type)) {
                curPrevData = (BigDecimal) prevData.itemMap.get(type).getValue();
                existst = true;
            }

            String ratioValueStr = "";
            // With a comparison value of 0 the change text is '-'; otherwise it is (current -
            // previous) * 100 / previous to two decimals, so 1.23 against 1.00 gives 23.00.
            if (curPrevData.compareTo(BigDecimal.ZERO) == 0) {
                ratioValueStr = "-";
            } else {
                ratioValue = curValue.subtract(curPrevData).multiply(FaBigDecimalUtil.HUNDRED).divide(curPrevData, 2, RoundingMode.HALF_UP);
                ratioValueStr = String.format("%s%%(%s) ", ResManager.loadKDString("同比",
                        "MainPageAssetDistributionCard_9", "fi-fa-formplugin", new Object[0]), numberFormat.format(ratioValue));
            }
            String directionStr = getCurDirectionStr(existst, curPrevData, curValue);
            // 图例项
            String legendName = String.format(format, curTypeName, curPerStr, "", currencyFormat.format(curValue), ratioValueStr, directionStr);
            String color = colorList.get(curPos % colorList.size());
            // The legend text doubles as the item name, which the tooltip formatter in showChart
            // trims.
            ItemValue item = new ItemValue(legendName, curValue, color);
            itemList.add(item);
            curPos++;
        }
        result.total = totalValue;
        result.itemList = itemList;
        return result;
    }

    private String getCurDirectionStr(Boolean existst, BigDecimal curPrevData, BigDecimal curValue) {
        // Returns {r|↑} when the current value is larger and {g|↓} when it is smaller; equal
        // values, a missing comparison entry or a comparison value of 0 give an empty string,
        // since no direction can be shown.
        String incStr = "{r|↑}";
        String redStr = "{g|↓}";
        if (!existst || curPrevData.compareTo(BigDecimal.ZERO) == 0) {
            // 部分不存在或数据为0，不正确比较，使用不带上下箭头
            return "";
        }
        if (curValue.compareTo(curPrevData) > 0) {
            return incStr;
        } else if (curValue.compareTo(curPrevData) < 0) {
            return redStr;
        }
        // 数据相等不显示箭头
        return "";
    }

    private ItemDataResult getItemValue(Long orgId, Long depreUseId, DynamicObject curperiod, boolean isDept, DynamicObject enableperiod, int limitCount) {
        ItemDataResult result = new ItemDataResult();
        // Returns an ItemDataResult without querying when the current period's id is below the
        // start period's id, comparing the two periods by id.
        if (curperiod == null || curperiod.getLong("id") < enableperiod.getLong("id")) {
            return result;
        }
        Map<String, ItemValue> itemMap = new LinkedHashMap<>();
        // Rows arrive sorted by descending total, so the LinkedHashMap keeps largest-first order
        // for the legend.
        List<HashMap<String, Object>> dataList = queryFinCard(orgId, depreUseId, curperiod, isDept, true);
        int size = dataList.size();
        BigDecimal totalValue = new BigDecimal(0);
        BigDecimal otherValue = new BigDecimal(0);
        List<String> otherType = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> dataMap = dataList.get(i);
            ItemValue value = null;
            String typename = (String) dataMap.get("typename");
            String type = dataMap.get("type").toString();
            BigDecimal curValue = (BigDecimal) dataMap.get("total");
            // Every row adds to the total, including rows folded into the other bucket, so the
            // total covers all groups.
            totalValue = totalValue.add(curValue);
            // With limitCount 0, as getChartData passes, every row becomes its own item; with a
            // limit of 7, rows at indices 0 to 7 stay separate and later rows are summed into
            // otherValue.
            if (limitCount != 0 && i > limitCount) {
                // 「其余」项
                otherValue = otherValue.add(curValue);
                otherType.add(type);
            } else {
                value = new ItemValue(typename, curValue);
                itemMap.put(type, value);
            }
        }
        // When a limit is set and there are more rows than it, one extra item keyed by the
        // localized other name holds the summed remainder.
        if (limitCount != 0 && size > limitCount) {
            // 多意味着有「其余」项
            String otherName = ResManager.loadKDString("其余",
                    "MainPageAssetDistributionCard_10", "fi-fa-formplugin", new Object[0]);
            ItemValue endValue = new ItemValue(otherName, otherValue);
            itemMap.put(otherName, endValue);
        }
        result.total = totalValue;
        result.itemMap = itemMap;
        result.otherType = otherType;
        return result;
    }

    private ItemDataResult getPreItemValue(Long orgId, Long depreUseId, DynamicObject curperiodDy, boolean isDept, DynamicObject enableperiod, List<String> keys, int limitCount) {
        ItemDataResult result = new ItemDataResult();
        // The comparison period comes from FaBizUtils.queryYoYPeriod for the current period; when
        // there is none or it lies before the start period, the result is returned without
        // querying.
        DynamicObject curperiod = FaBizUtils.queryYoYPeriod(curperiodDy.getPkValue(), 0);
        if (curperiod == null || curperiod.getLong("id") < enableperiod.getLong("id")) {
            return result;
        }
        Map<String, ItemValue> itemMap = new LinkedHashMap<>();
        List<HashMap<String, Object>> dataList = queryFinCard(orgId, depreUseId, curperiod, isDept, false);
        // Indexed by the group key as a string so lookups match the keys built from the current
        // period's rows.
        Map<String, HashMap<String, Object>> dataMap = new HashMap<>(dataList.size());
        for (HashMap<String, Object> hash : dataList) {
            dataMap.put(hash.get("type").toString(), hash);
        }
        int size = dataList.size();
        BigDecimal otherValue = new BigDecimal(0);
        BigDecimal totalValue = new BigDecimal(0);
        List<String> otherType = new ArrayList<>();
        int curPos = 0;
        for (String type : keys) {
            HashMap<String, Object> curDataMap = dataMap.get(type);
            // 当没有对应数据时，认为值为0
            BigDecimal curValue = curDataMap == null ? new BigDecimal(0) : (BigDecimal) curDataMap.get("total");
            String curTypename = curDataMap == null ? "" : curDataMap.get("typename").toString();
            totalValue = totalValue.add(curValue);
            if (limitCount != 0 && curPos > limitCount) {
                otherValue = otherValue.add(curValue);
                otherType.add(type);
            } else {
                ItemValue item = new ItemValue(curTypename, curValue);
                itemMap.put(type, item);
            }
            curPos++;
        }

        if (limitCount != 0 && size > limitCount) {
            String otherName = ResManager.loadKDString("其余",
                    "MainPageAssetDistributionCard_10", "fi-fa-formplugin", new Object[0]);
            ItemValue endValue = new ItemValue(otherName, otherValue);
            itemMap.put(otherName, endValue);
        }
        result.total = totalValue;
        result.itemMap = itemMap;
        result.otherType = otherType;
        return result;
    }

    private ItemDataResult adjustDataChartData(ItemDataResult itemData, int amtprecision) {
        // Converts amounts to units of 10000 with amtprecision decimals and moves the rounding
        // residual onto the first item so the items still add up to the total. Example: items
        // 12345 and 6789, total 19134; rounded back to whole units they are 12300 and 6800, sum
        // 19100, residual 34; the first becomes 12334, i.e. 1.23, the second 0.68, the total 1.91,
        // matching 1.23 + 0.68. The same ItemDataResult and its ItemValue objects are changed and
        // returned.
        ItemDataResult result = itemData;
        BigDecimal totalValue = itemData.total;
        BigDecimal totalForamtValue = new BigDecimal(0);
        for (String type : itemData.itemMap.keySet()) {
            BigDecimal curValue = (BigDecimal) itemData.itemMap.get(type).getValue();
            // 精度处理，到万元
            totalForamtValue = totalForamtValue.add(curValue.divide(THOUSAND, amtprecision, RoundingMode.HALF_UP).multiply(THOUSAND));
        }
        // 原始金额与格式化后的差额，通过第一项来平衡
        BigDecimal adjustValue = totalValue.subtract(totalForamtValue);
        int curPos = 0;
        for (String type : result.itemMap.keySet()) {
            ItemValue itemValue = result.itemMap.get(type);
            BigDecimal curValue = (BigDecimal) itemValue.getValue();
            // Only the first item, the largest given the query's sort order, absorbs the residual.
            if (curPos == 0) {
                curValue = curValue.divide(THOUSAND, amtprecision, RoundingMode.HALF_UP).multiply(THOUSAND).add(adjustValue);
            }
            itemValue.setValue(curValue.divide(THOUSAND, amtprecision, RoundingMode.HALF_UP));
            curPos++;
        }
        // The total is scaled last, from its original value, without the residual.
        itemData.total = itemData.total.divide(THOUSAND, amtprecision, RoundingMode.HALF_UP);
        return result;
    }

    private List<HashMap<String, Object>> queryFinCard(Long orgId, Long depreUseId,
                                                       DynamicObject curperiod, boolean isDept,
                                                       boolean isCurrentPeriod) {
        // Selects finance cards of the organisation and depreciation use with bill status C that
        // are in effect at the given period: business period at or before it, end period after it
        // and clear period 0.
        Long curPeroidId = (Long) curperiod.getPkValue();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
        QFilter finCurPeroidFilter = new QFilter("bizperiod", "=", curPeroidId);
        QFilter finEndPeroidFilter = new QFilter("endperiod", ">", curPeroidId);
        QFilter finStartPeroidFilter = new QFilter("bizperiod", "<=", curPeroidId);
        QFilter periodFilter = new QFilter("clearperiod", "=", 0L);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.toString());
        QFilter[] filters = null;
        if (isCurrentPeriod) {
            filters = new QFilter[]{orgFilter, depreUseFilter, finStartPeroidFilter,
                    finEndPeroidFilter, periodFilter, statusFilter};
        } else {
            filters = new QFilter[]{orgFilter, depreUseFilter, finStartPeroidFilter,
                    finEndPeroidFilter, periodFilter, statusFilter};
        }
        List<HashMap<String, Object>> dataList = countBill("fa_card_fin", filters, isDept);
        // Groups are sorted by descending total, which getItemValue relies on for legend order and
        // adjustDataChartData for which item takes the residual.
        Collections.sort(dataList, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2
            ) {
                return ((BigDecimal) map2.get("total")).compareTo((BigDecimal) map1.get("total"));
            }
        });
        return dataList;
    }

    private List<HashMap<String, Object>> countBill(String entityName, QFilter[] filter,
                                                    boolean isDept) {
        List<HashMap<String, Object>> dataList = new ArrayList<>();
        // Chooses department or root-category grouping; both return maps with the keys type,
        // typename and total.
        if (isDept) {
            dataList = getDeptCountBill(entityName, filter);
        } else {
            dataList = getTypeCountBill(entityName, filter);
        }
        return dataList;
    }

    private List<HashMap<String, Object>> getDeptCountBill(String entityName, QFilter[] filter) {
        List<HashMap<String, Object>> dataList = new ArrayList<>();
        // Groups cards by depreciation department id and name and sums netamount per group through
        // the DataSet API; rows are copied into plain maps so the source data set can be closed in
        // the finally block.
        String type = "depredept type,depredept.name typename";
        DataSet fincard_dataset = null;
        try {
            String sic = Fa.join(",", new String[]{"realcard rcardid", "netamount", type});
            fincard_dataset =
                    QueryServiceHelper.queryDataSet("fa.MainPageAssetDistributionCard.countBill", entityName,
                            sic, filter, "id");
            // 分组规约合计
            DataSet endDataSet = fincard_dataset.groupBy(new String[]{"type", "typename"}).sum(
                    "netamount").finish();
            while (endDataSet.hasNext()) {
                HashMap<String, Object> dataMap = new HashMap<>();
                Row row = endDataSet.next();
                Long typeId = row.getLong("type");
                String typename = row.getString("typename");
                BigDecimal total = row.getBigDecimal("netamount");
                dataMap.put("type", typeId);
                dataMap.put("typename", typename);
                dataMap.put("total", total);
                dataList.add(dataMap);
            }
        } finally {
            if (fincard_dataset != null) {
                fincard_dataset.close();
            }
        }
        return dataList;
    }

    // 即获得根分类的金额之和
    List<HashMap<String, Object>> getTypeCountBill(String entityName, QFilter[] filter) {
        // Sums netamount per root asset category rather than per the card's own category, so a
        // card in a subcategory counts toward its top-level ancestor.
        List<HashMap<String, Object>> dataList = new ArrayList<>();
        String type = "assetcat type";

        // 取所有分类
        DynamicObject[] categroys = BusinessDataServiceHelper.load("fa_assetcategory",
                "id,parent,name", null);
        // All asset categories are loaded without a filter so any card's category can be walked up
        // to its root and the root's name looked up.
        Map<Long, DynamicObject> catagoryMap =
                Arrays.asList(categroys).stream().collect(Collectors.toMap(key -> key.getLong("id"), val -> val));
        // 获取根分类
        Map<Long, Long> rootCategoryMap = getRootCategorys(categroys);

        DataSet fincard_dataset = null;
        try {
            String sic = Fa.join(",", new String[]{"realcard rcardid", "netamount", type});
            fincard_dataset =
                    QueryServiceHelper.queryDataSet("fa.MainPageAssetDistributionCard.countBill", entityName,
                            sic, filter, "id");
            Map<Long, BigDecimal> typeValueMap = new HashMap<>();
            // 资产卡片的金额，需替换为对应的根分类，再汇总
            while (fincard_dataset.hasNext()) {
                Row row = fincard_dataset.next();
                Long typeId = row.getLong("type");
                // 分类，一定要存在
                if (rootCategoryMap.containsKey(typeId)) {
                    // Root categories map to null in rootCategoryMap, so the card's own category
                    // id is used for them.
                    Long roottypeId = rootCategoryMap.get(typeId) == null ?
                            typeId : rootCategoryMap.get(typeId);
                    BigDecimal curValue = row.getBigDecimal("netamount");
                    if (typeValueMap.containsKey(roottypeId)) {
                        curValue = row.getBigDecimal("netamount").add(typeValueMap.get(roottypeId));
                    }
                    typeValueMap.put(roottypeId, curValue);
                }
            }
            // Output order follows the HashMap, so the sort in queryFinCard decides the final
            // order.
            for (Map.Entry<Long, BigDecimal> kv : typeValueMap.entrySet()) {
                HashMap<String, Object> dataMap = new HashMap<>();
                Long rootTypeId = kv.getKey();
                String typeName = catagoryMap.get(rootTypeId).getString("name");
                dataMap.put("type", rootTypeId);
                dataMap.put("typename", typeName);
                dataMap.put("total", kv.getValue());
                dataList.add(dataMap);
            }
        } finally {
            if (fincard_dataset != null) {
                fincard_dataset.close();
            }
        }
        return dataList;
    }

    /**
     * 获取根分类
     */
    private Map<Long, Long> getRootCategorys(DynamicObject[] categroys) {
        // Maps each category id to its top-level ancestor; roots, whose parent is null or 0, map
        // to null. Example: A without parent, B under A and C under B give C to A, B to A and A to
        // null.
        Map<Long, Long> rootLeafs = new HashMap<>();
        int length = categroys.length;
        Map<Long, Long> tempMap = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            Long id = categroys[i].getLong("id");
            Long parent = categroys[i].getLong("parent.id");
            // A parent id of 0 is stored as null so getRootCategory stops at this category.
            if (parent == null || parent == 0) {
                parent = null;
            }
            tempMap.put(id, parent);
        }
        for (Map.Entry<Long, Long> entry : tempMap.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            if (value == null) {
                rootLeafs.put(key, value);
                continue;
            }
            Long rootid = getRootCategory(key, tempMap);
            rootLeafs.put(key, rootid);
        }
        return rootLeafs;
    }

    /**
     * 递归遍历找分类上一级
     *
     * @return 根分类ID
     */
    private Long getRootCategory(Long nowid, Map<Long, Long> typeMap) {
        // Follows parent links one level per recursive call until an id without a parent entry is
        // reached; an id missing from the map is returned as itself.
        Long parent = typeMap.get(nowid);
        if (parent != null) {
            return getRootCategory(parent, typeMap);
        }
        return nowid;
    }

    private void setDataPanelVisible(boolean isEmptyData) {
        // Switches the empty and data panels of both views together, so the tab not shown is
        // already in the matching state.
        this.getView().setVisible(isEmptyData, PANEL_TYPE_EMPTY, PANEL_DEPT_EMPTY);
        this.getView().setVisible(!isEmptyData, PANEL_TYPE, PANEL_DEPT);
    }

}
