/*
 * Lets a user configure how fields of a chosen source bill map onto the serial-number master file,
 * movement-track and bill-relation entities, and under what filter condition and operation the
 * mapping applies. On binding, the filter grid and operation combo are rebuilt from the source
 * bill's metadata and the saved condition is restored. Clicks on the mapping fields open a
 * field-picker tree tagged with a callback id. closedCallBack routes the picked node by that id to
 * validation and then writes it into a header field or the current entry row. propertyChanged
 * clears values that depend on an edited field. beforeSave serializes the filter condition and
 * fills a default layout, and afterLoadData fills display names and resets the changed flag.
 */
package kd.scmc.sbs.formplugin.sn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.sbs.business.common.colsAssist.CompositeStrategy;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryNodeStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryStrategy;
import kd.scmc.sbs.business.common.colsAssist.FilterStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.scmc.sbs.business.common.colsAssist.SimpleStrategy;
import kd.scmc.sbs.business.common.colsAssist.TypeSelectStategy;
import kd.scmc.sbs.common.consts.SNBillConfigConsts;
import kd.scmc.sbs.common.util.ColsTreeUtil;
import kd.scmc.sbs.common.util.FormUtil;

/**
 * Each picker is opened with one of the callback ids below, and closedCallBack dispatches on the
 * same id. An id therefore has to appear both in a click branch and in the closedCallBack switch
 * for its choice to be stored.
 */
public class SNBillConfigEditPlugin extends AbstractBasePlugIn {

  /**
   * Action ids given to CloseCallBack when a picker opens. closedCallBack sends the source-entry,
   * material, material master, base quantity and inventory organization ids to objCloseCallBack,
   * and all other ids to objColCloseCallBack.
   */
  private static final String SRCBILLENTRYCB = "srcbillentryCB";
  private static final String MATERIALCB = "materialCB";
  private static final String MATERIALMASTERCB = "materialMasterCB";
  private static final String SNBASEQTYCB = "snbaseqtyCB";
  private static final String SNMAINF_COLCB = "snmainfColCB";
  private static final String SNMAINFSRC_COLCB = "snmainfsrcbillColCB";
  private static final String SNTRACK_COLCB = "sntrackColCB";
  private static final String SNTRACKSRC_COLCB = "sntracksrcbillColCB";
  private static final String SNTRKVAL_COLCB = "sntrkvalColCB";
  private static final String SNTRKVALSRC_COLCB = "sntrkvalsrcbillColCB";

  /**
   * Callback ids for the three pickers that fill columns of rows in inputsnentity.
   */
  private static final String INPUTSNREL_COLCB = "inputsnrelColCB";
  private static final String INPUTSNMOVETRACK_COLCB = "inputsnmovetrackColCB";
  private static final String INPUTSNMAINFILE_COLCB = "inputsnmainfileColCB";

  /**
   * Callback id for the inventory organization picker, the only one declared public.
   */
  public static final String INVORGCB = "invorgCB";

  @Override
  public void beforeBindData(EventObject e) {
    // The entity number and columns are set on the filter grid before the saved condition is
    // applied to it.
    super.beforeBindData(e);
    // 更新单据条件可选列
    setCols4FilterGridAndOpe();
    // 单据条件
    bindBillFilterInfo();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.setEnable();
  }

  /**
   * Derives the filter grid columns and the operate combo items from the source bill's metadata.
   * With no source bill, both are emptied. changeSourceBill also calls this after the source bill
   * changes.
   */
  private void setCols4FilterGridAndOpe() {
    final IFormView view = this.getView();
    final FilterGrid filterGrid = view.getControl("billfiltergrid");
    final ComboEdit operate = view.getControl("operate");
    final MainEntityType entityType = this.getSourceBillMainEntityType();
    if (entityType == null) {
      filterGrid.setFilterColumns(Collections.emptyList());
      operate.setComboItems(Collections.emptyList());
    } else {
      final EntityTypeUtil helper = new EntityTypeUtil();
      final List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
      filterGrid.setEntityNumber(entityType.getName());
      filterGrid.setFilterColumns(cols);

      // Only operations whose type OperationTypeCache reports as an entity operation become combo
      // items. Each item takes the localized operation name as caption and the operation key as
      // value.
      final List<Map<String, Object>> ops =
          EntityMetadataCache.getDataEntityOperate(entityType.getName());
      final List<ComboItem> operationItems = new ArrayList<>(10);
      for (Map<String, Object> op : ops) {
        String opType = (String) op.get("type");
        if (OperationTypeCache.isEntityOperation(opType)) {
          operationItems.add(new ComboItem(LocaleString.fromMap((Map<String, String>) op.get("name")),
              (String) op.get("key")));
        }
      }
      operate.setComboItems(operationItems);
    }
    view.updateView("billfiltergrid");
  }

  private void bindBillFilterInfo() {
    // billfilter holds the condition as a JSON string written by beforeSave through
    // parseBillFilterInfo, so both directions use SerializationUtils.
    final String billFilterStr = this.getModel().getDataEntity().getString("billfilter");
    FilterCondition condition = null;
    // A blank string yields an empty FilterCondition, so the grid is always given a value.
    if (StringUtils.isBlank(billFilterStr)) {
      condition = new FilterCondition();
    } else {
      condition =
          SerializationUtils.fromJsonString(billFilterStr, FilterCondition.class);
    }
    final FilterGrid filterGrid = this.getControl("billfiltergrid");
    filterGrid.SetValue(condition);
  }

  /**
   * Resolves the metadata of the bill chosen in srcbillobj by its number and returns null when
   * none is chosen. Callers such as checkChooseEntity and checkDatabaseCol treat that null as
   * grounds to reject a pick.
   */
  private MainEntityType getSourceBillMainEntityType() {
    final IDataModel model = this.getModel();
    DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
    if(sourceBill == null) {
        return null;
    }
    String metaDataNo = sourceBill.getString("number");
    // A KDException from the metadata lookup is rethrown as a KDBizException carrying the same
    // message.
    try {
        return EntityMetadataCache.getDataEntityType(metaDataNo);
    } catch (KDException e) {
        throw new KDBizException(e.getMessage());
    }
  }

  private void setEnable() {
    // Preset configurations get the whole conentpanel disabled; all others get it enabled again.
    Boolean isPreset = this.getModel().getDataEntity().getBoolean("ispreset");
    if (isPreset) {
      this.getView().setEnable(Boolean.FALSE, "conentpanel");
    } else {
      this.getView().setEnable(Boolean.TRUE, "conentpanel");
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // These are the fields whose clicks click routes to the field pickers, and the keys must match
    // the cases there.
    this.addClickListeners("srcbillentry", "materialcol", "snbaseqtycol", "snmainfcolno",
        "snmainfsrcbillcolno", "sntrackcolno", "sntracksrcbillcolno", "sntrkvalcolno",
        "sntrkvalsrcbillcolno", "materialmastercol", "invorgcol", "billsnrelationcolname",
        "snmovetrackrelcolname", "snmainfilecolname", "updatemainfile", "updateway");
  }

  @Override
  public void click(EventObject evt) {
    final String key = ((Control) evt.getSource()).getKey();
    // srcbillentry picks an entry of the source bill. The four control columns pick source-bill
    // fields by type. The six target columns pick fields of a serial-number entity. The three
    // source-bill columns pick the source field mapped to the target field already chosen on the
    // current row.
    switch (key) {
      case "srcbillentry":
        this.clickSrcBillEntry(evt);
        break;
      case "materialcol":
      case "snbaseqtycol":
      case "materialmastercol":
      case "invorgcol":
        this.clickCtrlCol(evt, key);
        break;
      case "snmainfcolno":
      case "sntrackcolno":
      case "sntrkvalcolno":
      case "billsnrelationcolname":
      case "snmovetrackrelcolname":
      case "snmainfilecolname":
        this.clickTargetObjCol(evt, key);
        break;
      case "snmainfsrcbillcolno":
      case "sntracksrcbillcolno":
      case "sntrkvalsrcbillcolno":
        this.clickSourceObjCol(evt, key);
        break;
      default:
    }
  }

  /** 更新到主档 */
  private void changeUpdateMainFile(PropertyChangedArgs evt, String key) {
    IDataModel model = this.getModel();
    ChangeData changeData = evt.getChangeSet()[0];
    int rowIndex = changeData.getRowIndex();
    Boolean value = (Boolean) model.getValue(key);
    // The snmovetrackrelcolname case of checkSelectEnable is used here, so the only prerequisite
    // tested is the bill relation column.
    String msg = checkSelectEnable(model, "snmovetrackrelcolname", rowIndex);
    if (value && StringUtils.isNotEmpty(msg)) {
      // The switch is reverted inside beginInit so the revert does not re-enter this handler. The
      // changed flag is left as it is, so earlier unsaved edits still count.
      model.beginInit();
      model.setValue(key, "0", rowIndex);
      model.endInit();
      this.getView().updateView(key, rowIndex);
      this.getView().showTipNotification(msg);
      return;
    }
    // Switched off: the row's main-file column, its name and updateway are cleared and disabled
    // for that row only.
    if (!value) {
      model.setValue("snmainfilecolname", null, rowIndex);
      model.setValue("snmainfilecol", null, rowIndex);
      model.setValue("updateway", null, rowIndex);
      this.getView().setEnable(
          Boolean.valueOf(false), rowIndex, new String[]{"snmainfilecol", "snmainfilecolname", "updateway"});
    } else {
      // Switched on: the update way is defaulted from the type of the row's bill relation field.
      setDefaultUpdateWayValue(model, rowIndex);
    }
    this.getView().updateView("inputsnentity", rowIndex);
  }

  /** 设置默认的更新方式 */
  private void setDefaultUpdateWayValue(IDataModel model, int rowIndex) {
    Boolean isDecimal = getColType(model, rowIndex);
    if (isDecimal) {
      String updateWay = (String) model.getValue("updateway");
      if (StringUtils.isEmpty(updateWay) || !"3".equals(updateWay)) { //默认累加,但是不能覆盖成减
        model.setValue("updateway", "2", rowIndex);
      }
    } else {
      model.setValue("updateway", "1", rowIndex);
    }
  }

  /** 判断是否可编辑 */
  private String checkSelectEnable(IDataModel model, String key, int rowIndex) {
    String msg = "";
    // relationCol reads the stored id column, while moveTrackRelCol reads the name column filled
    // with the picked node's text.
    String relationCol = (String) model.getValue("billsnrelationcol", rowIndex);
    String moveTrackRelCol = (String) model.getValue("snmovetrackrelcolname", rowIndex);
    Boolean updateMainFile = (Boolean) model.getValue("updatemainfile", rowIndex);
    switch (key) {
      case "updateway":
        if (!updateMainFile) {
          msg = ResManager.loadKDString("请先开启“更新到主档”选项。", "SNBillConfigEditPlugin_10", "scmc-sbs-form");
        }
        break;
      case "updatemainfile":
        if (StringUtils.isEmpty(relationCol)) {
          msg = ResManager.loadKDString("请先选择单据序列号关联表字段。", "SNBillConfigEditPlugin_9", "scmc-sbs-form");
        }else if(StringUtils.isEmpty(moveTrackRelCol)){
            msg = ResManager.loadKDString("请先选择序列号轨迹关联表字段。", "SNBillConfigEditPlugin_11", "scmc-sbs-form");
        } else if (!updateMainFile) {
          msg = ResManager.loadKDString("请先开启“更新到主档”选项。", "SNBillConfigEditPlugin_10", "scmc-sbs-form");
        }
        break;
      case "snmovetrackrelcolname":
        if (StringUtils.isEmpty(relationCol)) {
          msg = ResManager.loadKDString("请先选择单据序列号关联表字段。", "SNBillConfigEditPlugin_9", "scmc-sbs-form");
        }
        break;
      default:
    }
    return msg;
  }

  /** 获取序列号字段类型 */
  private Boolean getColType(IDataModel model, int rowIndex) {
    String type = this.getLayoutType();
    String relationCol = (String) model.getValue("billsnrelationcol", rowIndex);
    String[] splitCols = relationCol.split("\\.");
    IDataEntityProperty iDataEntityProperty = EntityMetadataCache.getDataEntityType(type)
            .getAllFields().get(splitCols[splitCols.length - 1]);
    return iDataEntityProperty instanceof DecimalProp;
  }

  /**
   * Opens the source bill's tree built with EntryStrategy. The choice returns under SRCBILLENTRYCB
   * and objCloseCallBack stores it in srcbillentry, with its text in srcbillentryname.
   */
  private void clickSrcBillEntry(EventObject evt) {
    final IDataModel model = this.getModel();
    final String sourcebilltype = this.checkSourcebilltype(model);
    if (sourcebilltype == null) {
      return;
    }
    this.showColsTreePage(sourcebilltype, new EntryStrategy(), SRCBILLENTRYCB,
        ResManager.loadKDString("请选择单据体", "SNBillConfigEditPlugin_0", "scmc-sbs-form"));
  }

  /**
   * Requires both a source bill and a source entry, then opens the source bill tree narrowed by
   * type to a property of the im_billtpl entity. Both material columns use material, the
   * base-quantity column uses baseqty, and the inventory organization column uses org.
   */
  private void clickCtrlCol(EventObject evt, String key) {
    final IDataModel model = this.getModel();
    final String sourcebilltype = this.checkSourcebilltype(model);
    if (sourcebilltype == null) {
      return;
    }
    final String sourceBillEntry = this.checkSourceBillEntry(model);
    if (sourceBillEntry == null) {
      return;
    }
    final MainEntityType billTplEntityType = EntityMetadataCache.getDataEntityType("im_billtpl");

    IDataEntityProperty property = null;
    String colCBName = null;
    switch (key) {
      case "materialcol":
        property = billTplEntityType.findProperty("material");
        colCBName = MATERIALCB;
        break;
      case "materialmastercol":
        property = billTplEntityType.findProperty("material");
        colCBName = MATERIALMASTERCB;
        break;
      case "snbaseqtycol":
        property = billTplEntityType.findProperty("baseqty");
        colCBName = SNBASEQTYCB;
        break;
      case "invorgcol":
        property = billTplEntityType.findProperty("org");
        colCBName = INVORGCB;
        break;
      default:
    }

    final TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property, false);
    boolean includeHeadField = false;
    // Only the inventory organization picker passes true for includeHeadField; the other three are
    // given only the chosen source entry.
    if ("invorgcol".equals(key)) {
      includeHeadField = true;
    }
    final EntryNodeStrategy entrynodeStategy =
        new EntryNodeStrategy(Collections.singletonList(sourceBillEntry), includeHeadField);
    final CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(typeSelectStategy, entrynodeStategy));
    // For the material master column, the composite strategy gets a function that returns
    // {masterid} for MaterielProp base-data properties and an empty set for any other property.
    if ("materialmastercol".equals(key)) {
      compStrategy.setNeedColsFunction((baseDataNo, basedataProp) -> {
        final Set<String> cols = new HashSet<>();
        if (basedataProp instanceof MaterielProp) {
          cols.add("masterid");
        }
        return cols;
      });
    }
    this.showColsTreePage(sourcebilltype, compStrategy, colCBName,
        ResManager.loadKDString("请选择字段", "SNBillConfigEditPlugin_1", "scmc-sbs-form"));
  }

  /**
   * Opens a field tree of a serial-number entity for one of the target columns. Each case fixes
   * the entry that holds the column, the column that stores the picked id, the callback id, and
   * the entity whose tree is shown. Fields already used in that entry and fixed fields are
   * collected into existCols for FilterStrategy.
   */
  private void clickTargetObjCol(EventObject evt, String key) {
    String entryName = null; // 单据体名称
    String colName = null; // 字段名称
    String colCBName = null; // 回调标识
    String targetObj = null; // 目标对象
    String msg = null;

    switch (key) {
      case "snmainfcolno":
        entryName = "snmainfentry";
        colName = "snmainfcol";
        colCBName = SNMAINF_COLCB;
        targetObj = "bd_snmainfile";
        break;
      case "sntrackcolno":
        entryName = "sntrackentry";
        colName = "sntrackcol";
        colCBName = SNTRACK_COLCB;
        targetObj = "bd_snmovetrack";
        break;
      case "sntrkvalcolno":
        entryName = "sntrkvalentry";
        colName = "sntrkvalcol";
        colCBName = SNTRKVAL_COLCB;
        targetObj = "bd_snmovetrack";
        break;
      case "billsnrelationcolname":
        entryName = "inputsnentity";
        colName = "billsnrelationcol";
        colCBName = INPUTSNREL_COLCB;
        targetObj = "sbs_billsnrelation";
        // The relation column tree is built from the entity picked in enterlayout when one is set.
        // Otherwise it uses sbs_billsnrelation, the same fallback as getLayoutType.
        DynamicObject entryLayout = this.getModel().getDataEntity().getDynamicObject("enterlayout");
        if (entryLayout != null) {
          targetObj = entryLayout.getString("id");
        }
        break;
      case "snmovetrackrelcolname":
        EntryGrid entryGrid = this.getView().getControl("inputsnentity");
        int[] rowIndexes = entryGrid.getSelectRows();
        // The movement-track relation picker is refused, with a tip, while the first selected row
        // has no bill relation column.
        msg = checkSelectEnable(this.getModel(), "snmovetrackrelcolname", rowIndexes[0]);
        if (!StringUtils.isEmpty(msg)) {
          getView().showTipNotification(msg);
          return;
        }
        entryName = "inputsnentity";
        colName = "snmovetrackrelcol";
        colCBName = INPUTSNMOVETRACK_COLCB;
        targetObj = "bd_snmovetrack_rel";
        break;
      case "snmainfilecolname":
        EntryGrid entryGrid2 = this.getView().getControl("inputsnentity");
        int[] rowIndexes2 = entryGrid2.getSelectRows();
        // The main-file picker runs the updatemainfile checks on the first selected row, so the
        // bill relation column, the movement-track relation column and the switch must all be set.
        msg = checkSelectEnable(this.getModel(), "updatemainfile", rowIndexes2[0]);
        if (!StringUtils.isEmpty(msg)) {
          getView().showTipNotification(msg);
          return;
        }
        entryName = "inputsnentity";
        colName = "snmainfilecol";
        colCBName = INPUTSNMAINFILE_COLCB;
        targetObj = "bd_snmainfile";
        break;
      default:
        return;
    }

    // 已被其他行选用的字段不可再选
    List<String> existCols = new ArrayList<>(16);
    // Every non-empty stored id in the entry is collected, including the current row's own value.
    DynamicObjectCollection colsMap = this.getModel().getEntryEntity(entryName);
    for (DynamicObject colMap : colsMap) {
      String targetObjCol = colMap.getString(colName);
      if (StringUtils.isNotEmpty(targetObjCol)) {
        existCols.add(targetObjCol);
      }
    }
    // 固定字段不允许选择
    if ("bd_snmainfile".equals(targetObj)) {
      existCols.add("moveentry");
      existCols.add("sndimentity");
      existCols.addAll(SNBillConfigConsts.SNMAINFILE_FIXCOLS);
    } else if ("bd_snmovetrack".equals(targetObj)) {
      existCols.addAll(SNBillConfigConsts.SNMOVETRACK_FIXCOLS);
    } else if ("billsnrelationcolname".equals(key)) {
      existCols.addAll(SNBillConfigConsts.BILLRELATION_FIXCOLS);
    }
    final FilterStrategy filterStrategy = new FilterStrategy(existCols);
    // 类型过滤
    TypeSelectStategy typeSelectStategy = null;
    // The two pickers that depend on the relation column are further narrowed to the type of the
    // row's bill relation field, resolved in the layout entity. If that field is not found, only
    // the exclusion filter applies.
    if ("snmainfilecolname".equals(key) || "snmovetrackrelcolname".equals(key)) {
      EntryGrid entryGrid2 = this.getView().getControl("inputsnentity");
      int[] rowIndexes2 = entryGrid2.getSelectRows();
      String relationCol = (String) this.getModel().getValue("billsnrelationcol", rowIndexes2[0]);
      String[] props = relationCol.split("\\.");
      // A dotted path keeps only its last segment; for example, 'entry.qty' becomes 'qty', while a
      // plain 'qty' is used as is.
      if (props.length > 1) {
        relationCol = props[props.length - 1];
      }
      String layoutType = getLayoutType();
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(layoutType);
      IDataEntityProperty property = dataEntityType.findProperty(relationCol);
      if (property != null) {
        typeSelectStategy = new TypeSelectStategy(property);
      }
    }
    CompositeStrategy compositeStrategy = null;
    if (typeSelectStategy != null) {
      compositeStrategy = new CompositeStrategy(Arrays.asList(typeSelectStategy, filterStrategy));
    } else {
      compositeStrategy = new CompositeStrategy(Collections.singletonList(filterStrategy));
    }
    this.showColsTreePage(targetObj, compositeStrategy, colCBName,
        ResManager.loadKDString("请选择字段", "SNBillConfigEditPlugin_1", "scmc-sbs-form"));
  }

  //获取表单明细设置的实体类型
  private String getLayoutType() {
    // Returns the id of the entity chosen in enterlayout, or sbs_billsnrelation when none is
    // chosen. Pickers, type checks and afterLoadData all resolve the relation columns through this
    // value.
    DynamicObject value = (DynamicObject) this.getModel().getValue("enterlayout");
    String layoutType = "sbs_billsnrelation";
    if (value != null) {
      layoutType = value.getString("id");
    }
    return layoutType;
  }

  /**
   * Opens the source bill tree to choose the source field mapped to the target field on the
   * current row of the matching entry. The tree is narrowed to the target property's type and to
   * the chosen source entry, with head fields included. The source bill, source entry and target
   * field are checked in that order, and each failure shows a tip and stops.
   */
  private void clickSourceObjCol(EventObject evt, String key) {
    // 目标数据类型
    String targetObjtype = null;
    // 目标单据体
    String entryName = null;
    // 目标字段
    String targetColName = null;
    // 返回字段
    String srcColCBName = null;

    switch (key) {
      case "snmainfsrcbillcolno":
        targetObjtype = "bd_snmainfile";
        entryName = "snmainfentry";
        targetColName = "snmainfcol";
        srcColCBName = SNMAINFSRC_COLCB;
        break;
      case "sntracksrcbillcolno":
        targetObjtype = "bd_snmovetrack";
        entryName = "sntrackentry";
        targetColName = "sntrackcol";
        srcColCBName = SNTRACKSRC_COLCB;
        break;
      case "sntrkvalsrcbillcolno":
        targetObjtype = "bd_snmovetrack";
        entryName = "sntrkvalentry";
        targetColName = "sntrkvalcol";
        srcColCBName = SNTRKVALSRC_COLCB;
        break;
      default:
        return;
    }

    final IDataModel model = this.getModel();
    String sourcebilltype = null;
    String sourceBillEntry = null;

    sourcebilltype = this.checkSourcebilltype(model);
    if (sourcebilltype == null) {
      return;
    }

    sourceBillEntry = this.checkSourceBillEntry(model);
    if (sourceBillEntry == null) {
      return;
    }

    // The current row of the entry that was clicked decides which target field the source field
    // must match.
    int index = model.getEntryCurrentRowIndex(entryName);
    String prop = (String) model.getValue(targetColName, index);
    if (StringUtils.isEmpty(prop)) {
      final String message = ResManager.loadKDString("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。",
          "SNBillConfigEditPlugin_2", "scmc-sbs-form");
      this.getView().showTipNotification(message);
      return;
    }
    final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
    // Stored target ids may be dotted paths, and only the last segment is looked up in the target
    // entity; for example, 'entry.sn' looks up 'sn'.
    String[] props = prop.split("\\.");
    if (props.length > 1) {
      prop = props[props.length - 1];
    }
    final IDataEntityProperty property = dataEntityType.findProperty(prop);
    String caption =
        String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "SNBillConfigEditPlugin_3", "scmc-sbs-form"),
            property.getDisplayName().getLocaleValue());
    final TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property);
    final EntryNodeStrategy entrynodeStategy =
        new EntryNodeStrategy(Collections.singletonList(sourceBillEntry), true);
    final CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(typeSelectStategy, entrynodeStategy));
    this.showColsTreePage(sourcebilltype, compStrategy, srcColCBName, caption);

  }

  private String checkSourcebilltype(IDataModel model) {
    // The bill number returned here serves as the entity number of the picker tree.
    DynamicObject sourceBill = (DynamicObject) model.getValue("srcbillobj");
    if (sourceBill == null) {
      final String message = ResManager.loadKDString("请选择来源单据。",
          "SNBillConfigEditPlugin_4", "scmc-sbs-form");
      this.getView().showTipNotification(message);
      return null;
    }
    return sourceBill.getString("number");

  }

  private String checkSourceBillEntry(IDataModel model) {
    // Returns the stored key of the chosen source entry, or shows a tip and returns null when it
    // is null or empty, so callers stop.
    String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
    if (sourceBillEntry == null || sourceBillEntry.isEmpty()) {
      final String message = ResManager.loadKDString("请选择来源单据体。",
          "SNBillConfigEditPlugin_5", "scmc-sbs-form");
      this.getView().showTipNotification(message);
      return null;
    }
    return sourceBillEntry;
  }

  /** 打开选择业务字段页面 */
  private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String key, String caption) {
    IColsSelectStrategy selectStrategy = strategy;
    if (selectStrategy == null) {
      selectStrategy = new SimpleStrategy();
    }
    SelectParams params = new SelectParams();
    MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
    String jsonTree = metaHelper.buildTree2JSON();
    params.setJsonTree(jsonTree);

    FormShowParameter fp =
        FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
    if (StringUtils.isNotEmpty(caption)) {
      fp.setCaption(caption);
    }
    this.getView().showForm(fp);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    String actionId = e.getActionId();
    // Header-level picks go to objCloseCallBack and entry-row picks to objColCloseCallBack; any
    // other action id is ignored.
    switch (actionId) {
      case SRCBILLENTRYCB:
      case MATERIALCB:
      case SNBASEQTYCB:
      case MATERIALMASTERCB:
      case INVORGCB:
        this.objCloseCallBack(e, actionId);
        break;
      case SNMAINF_COLCB:
      case SNTRACK_COLCB:
      case SNTRKVAL_COLCB:
      case SNMAINFSRC_COLCB:
      case SNTRACKSRC_COLCB:
      case SNTRKVALSRC_COLCB:
      case INPUTSNREL_COLCB:
      case INPUTSNMOVETRACK_COLCB:
      case INPUTSNMAINFILE_COLCB:
        this.objColCloseCallBack(e, actionId);
        break;
      default:
    }
  }

  /**
   * Stores a pick from the source bill tree into a header field. col receives the node id and
   * colName its text; only srcbillentry has a text field. valProp rejects ids naming an entity of
   * the source bill, and valDBCol rejects fields without a database column.
   */
  private void objCloseCallBack(ClosedCallBackEvent e, String actionId) {
    String col = null;// 目标控件
    String colName = null;// 目标名称控件
    boolean valProp = false;// 需要校验字段
    boolean valDBCol = false;// 需要校验数据库字段

    switch (actionId) {
      case SRCBILLENTRYCB:
        col = "srcbillentry";
        colName = "srcbillentryname";
        break;
      case MATERIALCB:
        col = "materialcol";
        colName = null;
        valProp = true;
        valDBCol = true;
        break;
      case SNBASEQTYCB:
        col = "snbaseqtycol";
        colName = null;
        valProp = true;
        valDBCol = true;
        break;
      case MATERIALMASTERCB:
        col = "materialmastercol";
        colName = null;
        valProp = true;
        break;
      case INVORGCB:
        col = "invorgcol";
        colName = null;
        valProp = true;
        valDBCol = true;
        break;
      default:
        return;
    }

    final IDataModel model = this.getModel();
    // Only the first returned node is used, and an empty or absent result leaves the form
    // unchanged.
    final JSONArray data = ColsTreeUtil.parseReturnData(e);
    if (data == null || data.isEmpty()) {
      return;
    }
    final JSONObject info = data.getJSONObject(0);
    String id = info.getString("id");
    boolean isMatInfo = "materialcol".equals(col);// 是否为物料库存信息字段
    boolean isMat = "materialmastercol".equals(col);// 是否为物料字段

    // 判断选中值
    String colText = info.getString("text");
    // checkChooseEntity is true when the id names an entity of the source bill, or when no source
    // bill is set. Such a pick is dropped, with a tip only for the two material columns.
    if (valProp && this.checkChooseEntity(id)) {
      if (isMatInfo) {
        this.getView().showTipNotification(ResManager.loadKDString("字段“{0}”绑定的业务政策不为物料库存信息，请重新选择。",
            "SBS-E-331058", "scmc-sbs-form", new Object[] {colText}));
      } else if (isMat) {
        this.getView().showTipNotification(
            ResManager.loadKDString("字段“{0}”绑定的业务政策不为物料，请重新选择。", "SBS-E-122173",
                "scmc-sbs-form", new Object[] {colText}));
      }
      return;
    }
    if (valDBCol) {
      MainEntityType meta = this.getSourceBillMainEntityType();
      if (!this.checkDatabaseCol(meta, id)) {
        return;
      }
    }

    // The two material columns exclude each other. A valid inventory-info field clears
    // materialmastercol, and a valid material field clears materialcol.
    if (isMatInfo) {
      if (!this.checkMaterialInfoProp(id)) {
        this.getView().showTipNotification(
            ResManager.loadKDString("字段“{0}”绑定的业务政策不为物料库存信息，请重新选择。", "SBS-E-331058",
                "scmc-sbs-form", new Object[] {colText}));
        return;
      }
      model.setValue("materialmastercol", null);
    } else if (isMat) {
      if (!this.checkMaterialProp(id)) {
        this.getView().showTipNotification(
            ResManager.loadKDString("字段“{0}”绑定的业务政策不为物料，请重新选择。", "SBS-E-122173",
                "scmc-sbs-form", new Object[] {colText}));
        return;
      }
      model.setValue(
          "materialcol", null);
    }
    model.setValue(col, id);
    if (colName != null) {
      model.setValue(colName, info.getString("text"));
    }
  }

  /**
   * Returns true when the last dotted segment of id names a property whose base entity is
   * bd_material, or when that segment is not found on the source bill. Returns false when no
   * source bill is chosen.
   */
  private boolean checkMaterialProp(String id) {
    final DynamicObject srcObj = (DynamicObject) this.getModel().getValue("srcbillobj");
    if (srcObj == null) {
      return false;
    }
    final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcObj.getString("number"));
    String[] sp = id.split("\\.");
    BasedataProp matProp = (BasedataProp) mainEntityType.findProperty(sp[sp.length - 1]);
    return matProp == null || "bd_material".equals(matProp.getBaseEntityId());
  }

  /**
   * Same lookup as checkMaterialProp, but expects the base entity bd_materialinventoryinfo. For
   * example, 'billentry.material' looks up 'material'.
   */
  private boolean checkMaterialInfoProp(String id) {
    final DynamicObject srcObj = (DynamicObject) this.getModel().getValue("srcbillobj");
    if (srcObj == null) {
      return false;
    }
    final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcObj.getString("number"));
    String[] sp = id.split("\\.");
    BasedataProp matProp = (BasedataProp) mainEntityType.findProperty(sp[sp.length - 1]);
    return matProp == null || "bd_materialinventoryinfo".equals(matProp.getBaseEntityId());
  }

  /**
   * Stores a pick into the current row of a mapping entry, with col receiving the node id and
   * colNo its text. meta is the entity the id is checked against: a target entity for target
   * columns, the source bill for source-bill columns, and the layout entity for the bill relation
   * column.
   */
  private void objColCloseCallBack(ClosedCallBackEvent e, String actionId) {
    String entryName = null;
    String colNo = null;
    String col = null;
    String clrColNo = null;// 消除源单号
    String clrCol = null;// 消除源单字段
    boolean valSrcEntry = false;// 检查源单体

    MainEntityType meta;
    switch (actionId) {
      case SNMAINF_COLCB:
        entryName = "snmainfentry";
        colNo = "snmainfcolno";
        col = "snmainfcol";
        // Re-picking a target column clears the row's mapped source column, because
        // clickSourceObjCol chose that source field by the old target's type.
        clrColNo = "snmainfsrcbillcolno";
        clrCol = "snmainfsrcbillcol";
        meta = EntityMetadataCache.getDataEntityType("bd_snmainfile");
        break;
      case SNTRACK_COLCB:
        entryName = "sntrackentry";
        colNo = "sntrackcolno";
        col = "sntrackcol";
        clrColNo = "sntracksrcbillcolno";
        clrCol = "sntracksrcbillcol";
        meta = EntityMetadataCache.getDataEntityType("bd_snmovetrack");
        break;
      case SNTRKVAL_COLCB:
        entryName = "sntrkvalentry";
        colNo = "sntrkvalcolno";
        col = "sntrkvalcol";
        clrColNo = "sntrkvalsrcbillcolno";
        clrCol = "sntrkvalsrcbillcol";
        meta = EntityMetadataCache.getDataEntityType("bd_snmovetrack");
        break;
      case SNMAINFSRC_COLCB:
        entryName = "snmainfentry";
        colNo = "snmainfsrcbillcolno";
        col = "snmainfsrcbillcol";
        valSrcEntry = true;
        meta = this.getSourceBillMainEntityType();
        break;
      case SNTRACKSRC_COLCB:
        entryName = "sntrackentry";
        colNo = "sntracksrcbillcolno";
        col = "sntracksrcbillcol";
        valSrcEntry = true;
        meta = this.getSourceBillMainEntityType();
        break;
      case SNTRKVALSRC_COLCB:
        entryName = "sntrkvalentry";
        colNo = "sntrkvalsrcbillcolno";
        col = "sntrkvalsrcbillcol";
        valSrcEntry = true;
        meta = this.getSourceBillMainEntityType();
        break;
      case INPUTSNREL_COLCB:
        entryName = "inputsnentity";
        colNo = "billsnrelationcolname";
        col = "billsnrelationcol";
        String layoutType = getLayoutType();
        meta = EntityMetadataCache.getDataEntityType(layoutType);
        break;
      case INPUTSNMOVETRACK_COLCB:
        entryName = "inputsnentity";
        colNo = "snmovetrackrelcolname";
        col = "snmovetrackrelcol";
        meta = EntityMetadataCache.getDataEntityType("bd_snmovetrack_rel");
        break;
      case INPUTSNMAINFILE_COLCB:
        entryName = "inputsnentity";
        colNo = "snmainfilecolname";
        col = "snmainfilecol";
        meta = EntityMetadataCache.getDataEntityType("bd_snmainfile");
        break;
      default:
        return;
    }

    final IDataModel model = this.getModel();
    // The row index is read before the returned data is parsed, so the pick lands on the row that
    // was current when the picker closed.
    int index = model.getEntryCurrentRowIndex(entryName);
    final JSONArray data = ColsTreeUtil.parseReturnData(e);
    if (data == null || data.isEmpty()) {
      return;
    }
    final JSONObject info = data.getJSONObject(0);
    String id = info.getString("id");
    // The node must belong to the chosen source entry. With a dotted id, the second-to-last
    // segment must equal srcbillentry; for example, 'billentry.qty' passes only when srcbillentry
    // is 'billentry'. A single-segment id is accepted unless it names an entity of the source
    // bill, and rejected picks return without a tip.
    if (valSrcEntry) {
      String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
      String[] props = id.split("\\.");
      if (props.length >= 2) {
        if (!sourceBillEntry.equals(props[props.length - 2])) {
          return;
        }
      } else if (this.checkChooseEntity(id)) {
        return;
      }
    }
    if (!this.checkDatabaseCol(meta, id)) {
      return;
    }
    // 存在更新多个字段的情况，因此需要暂停更新视图，最后再更新
    model.beginInit();
    // Writes between beginInit and endInit raise no propertyChanged. Otherwise writing colNo would
    // run changeTargetObjCol and clear the id just stored in col.
    model.setValue(col, id, index);
    model.setValue(colNo, info.getString("text"), index);

    if (clrColNo != null) {
      model.setValue(clrColNo, null, index);
    }
    if (clrCol != null) {
      model.setValue(clrCol, null, index);
    }
    //单据与序列号关联表字段修改时更新更新方式
    Boolean updateMainFile = (Boolean) model.getValue("updatemainfile");
    if ("billsnrelationcolname".equals(colNo) && updateMainFile) {
      setDefaultUpdateWayValue(model, index);
    }
    model.endInit();
    this.getView().updateView(entryName, index);
  }

  /**
   * Returns true when prop is a key among the source bill's entities, or when no source bill is
   * chosen. Every caller treats true as a reason to reject the pick.
   */
  private boolean checkChooseEntity(String prop) {
    final MainEntityType meta = this.getSourceBillMainEntityType();
    if (meta != null) {
      return meta.getAllEntities().containsKey(prop);
    }
    return true;
  }

  /**
   * Resolves the picked id in meta and accepts it only when the property's alias, the database
   * column name, is non-empty. Returns false with no tip when meta is null.
   */
  private boolean checkDatabaseCol(MainEntityType meta, String id) {
    if (meta == null) {
      return false;
    }
    IDataEntityProperty prop;
    String[] keys = id.split("\\.");
    // With a dotted id, the last two segments are used; for example, 'a.sntrackentry.qty' reads
    // field 'qty' of entity 'sntrackentry'. A plain id is looked up among all fields.
    if (keys.length >= 2) {
      String entry = keys[keys.length - 2];
      String key = keys[keys.length - 1];
      prop = meta.getAllEntities().get(entry).getFields().get(key);
    } else {
      prop = meta.getAllFields().get(id);
    }
    String dbCol = prop.getAlias();
    if (dbCol == null || dbCol.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("不能选择数据库字段名为空的字段。",
          "SNBillConfigEditPlugin_6", "scmc-sbs-form"));
      return false;
    }
    return true;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Edited fields are routed by name: update way and the main-file switch are validated, and an
    // enterlayout change asks for confirmation. An snreqbill change may force occupymove, source
    // bill or entry changes clear source mappings, and edited mapping name columns clear the ids
    // behind them.
    final String key = e.getProperty().getName();
    switch (key) {
      case "updateway":
        changeUpdateWay(e);
        break;

      case "updatemainfile":
        changeUpdateMainFile(e, key);
        break;

      case "enterlayout":
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("enterlayout", this);
        ChangeData[] changeSet = e.getChangeSet();
        // The old layout id is cached for confirmCallBack to restore on Cancel. With no old layout
        // nothing is cached, and Cancel clears the field.
        Object oldLayOut = changeSet[0].getOldValue();
        if (oldLayOut != null) {
          this.getView().getPageCache().put("oldLayout", ((DynamicObject) oldLayOut).getString("id"));
        }
        this.getView().showConfirm(ResManager.loadKDString("录入序列号页面修改后，录入序列号映射将被清空，是否继续?",
            "SNBillConfigEditPlugin_8", "scmc-sbs-form"), MessageBoxOptions.OKCancel, confirmCallBackListener);
        break;
      case "snreqbill":
        changeSnReqBill();
        break;
      case "srcbillobj":
      case "srcbillentry":
        this.changeSourceBill(e, key);
        break;
      case "snmainfcolno":
      case "sntrackcolno":
      case "sntrkvalcolno":
      case "snmainfsrcbillcolno":
      case "sntracksrcbillcolno":
      case "sntrkvalsrcbillcolno":
      case "billsnrelationcolname":
      case "snmovetrackrelcolname":
      case "snmainfilecolname":
        this.changeTargetObjCol(e, key);
        break;
      default:
    }
  }

  /**
   * Rejects an update way that does not fit the row's bill relation field type and shows a tip.
   * With a non-numeric field only '1' is allowed, while with a numeric field '1' is refused. For
   * example, '2' on a numeric field passes, and '3' on a text field is reverted. An empty new
   * value is accepted.
   */
  private void changeUpdateWay(PropertyChangedArgs e) {
    IDataModel model = this.getModel();
    ChangeData[] changeSet = e.getChangeSet();
    int rowIndex = changeSet[0].getRowIndex();
    String newValue = (String) changeSet[0].getNewValue();
    String oldValue = (String) (changeSet[0].getOldValue());
    String msg = "";
    //判断下选择的单据与序列号关联表字段，如果为非数值类型则不能选择更新方式为 1
    if (StringUtils.isNotEmpty(newValue) && !getColType(model, rowIndex)) {
      if (!"1".equals(newValue)) {
        // Rows are numbered from 1 in the message, hence rowIndex + 1.
        msg = ResManager.loadKDString("第{0}行数据选择的单据序列号关联表字段为非数值类型，赋值方式不能为'累加'或'累减'。",
                "SNBillConfigEditPlugin_16", "scmc-sbs-form", rowIndex + 1);
      }
    } else if ("1".equals(newValue)) {
      msg = ResManager.loadKDString("第{0}行数据选择的单据序列号关联表字段为数值类型，赋值方式不能为'覆盖'。",
              "SNBillConfigEditPlugin_15", "scmc-sbs-form", rowIndex + 1);
    }

    if (StringUtils.isNotEmpty(msg)) {
      // The previous value is written back to the same row before the tip is shown.
      model.setValue("updateway", oldValue, rowIndex);
      this.getView().showTipNotification(msg);
    }
    this.getView().updateView("updateway", rowIndex);
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    String backId = event.getCallBackId();
    MessageBoxResult result = event.getResult();

    switch (backId) {
      case "enterlayout":
        if (result.equals(MessageBoxResult.Yes)) {
          this.getModel().deleteEntryData("inputsnentity");
        } else {
          String oldLayout = this.getView().getPageCache().get("oldLayout");
          this.getModel().beginInit();
          this.getModel().setValue("enterlayout", StringUtils.isEmpty(oldLayout) ? null : oldLayout);
          this.getModel().endInit();
          this.getView().updateView("enterlayout");
        }
        this.getView().getPageCache().remove("oldLayout");
    }
  }

  private void changeSnReqBill() {
    // Turning snreqbill off sets occupymove to true, while turning it on leaves occupymove as it
    // is.
    final Boolean value = (Boolean) this.getModel().getValue("snreqbill");
    if (!value) {
      this.getModel().setValue("occupymove", Boolean.valueOf(true));
    }
  }

  /**
   * Runs when a mapping name column is edited directly; picker writes happen inside beginInit and
   * never land here. For each changed row it clears the id behind the name and the columns that
   * depend on it. For example, editing billsnrelationcolname on a row clears billsnrelationcol,
   * both movement-track relation columns and both main-file columns of that row.
   */
  private void changeTargetObjCol(PropertyChangedArgs e, String key) {
    String entryName = null;
    String tarCol = null;
    String srcColNo = null;
    String srcCol = null;
    String mainFileColNo = null;
    String mainFileCol = null;
    switch (key) {
      case "snmainfcolno":
        entryName = "snmainfentry";
        tarCol = "snmainfcol";
        srcColNo = "snmainfsrcbillcolno";
        srcCol = "snmainfsrcbillcol";
        break;
      case "sntrackcolno":
        entryName = "sntrackentry";
        tarCol = "sntrackcol";
        srcColNo = "sntracksrcbillcolno";
        srcCol = "sntracksrcbillcol";
        break;
      case "sntrkvalcolno":
        entryName = "sntrkvalentry";
        tarCol = "sntrkvalcol";
        srcColNo = "sntrkvalsrcbillcolno";
        srcCol = "sntrkvalsrcbillcol";
        break;
      case "snmainfsrcbillcolno":
        entryName = "snmainfentry";
        tarCol = "snmainfsrcbillcol";
        break;
      case "sntracksrcbillcolno":
        entryName = "sntrackentry";
        tarCol = "sntracksrcbillcol";
        break;
      case "sntrkvalsrcbillcolno":
        entryName = "sntrkvalentry";
        tarCol = "sntrkvalsrcbillcol";
        break;
      case "billsnrelationcolname":
        entryName = "inputsnentity";
        tarCol = "billsnrelationcol";
        srcColNo = "snmovetrackrelcolname";
        srcCol = "snmovetrackrelcol";
        mainFileColNo = "snmainfilecolname";
        mainFileCol = "snmainfilecol";
        break;
      case "snmovetrackrelcolname":
        entryName = "inputsnentity";
        tarCol = "snmovetrackrelcol";
        srcColNo = "snmovetrackrelcolname";
        srcCol = "snmovetrackrelcol";
        break;
      case "snmainfilecolname":
        entryName = "inputsnentity";
        tarCol = "snmainfilecol";
        break;
      default:
    }
    final ChangeData[] changeSet = e.getChangeSet();
    final IDataModel model = this.getModel();
    // 存在更新多个字段的情况，因此需要暂停更新视图，最后再更新
    model.beginInit();
    // The change set may hold several rows, and each one is cleared on its own row index.
    for (ChangeData changeData : changeSet) {
      int rowIndex = changeData.getRowIndex();
      model.setValue(tarCol, null, rowIndex);
      if (srcColNo != null) {
        model.setValue(srcColNo, null, rowIndex);
      }
      if (srcCol != null) {
        model.setValue(srcCol, null, rowIndex);
      }
      if (mainFileColNo != null) {
        model.setValue(mainFileColNo, null, rowIndex);
      }
      if (mainFileCol != null) {
        model.setValue(mainFileCol, null, rowIndex);
      }
    }
    model.endInit();
    // The view refresh targets the first selected row of the grid.
    final EntryGrid entryGrid = this.getView().getControl(entryName);
    int[] rowIndexes = entryGrid.getSelectRows();
    this.getView().updateView(entryName, rowIndexes[0]);
  }

  /**
   * Clears everything taken from the source bill. A new source bill also resets the chosen entry,
   * every operate cell, and the filter condition in both the grid and billfilter, then rebuilds
   * filter columns and operations. Both cases then clear the four control columns and the
   * source-bill columns of every mapping row, while target columns stay.
   */
  private void changeSourceBill(PropertyChangedArgs e, String key) {
    final IDataModel model = this.getModel();
    // 存在更新多个字段的情况，因此需要暂停更新视图，最后再更新
    model.beginInit();
    if ("srcbillobj".equals(key)) {
      // Clearing srcbillentry inside beginInit does not raise propertyChanged, so changeSourceBill
      // is not entered a second time.
      model.setValue("srcbillentry", null);
      model.setValue("srcbillentryname", null);
      DynamicObjectCollection operateEntries = model.getEntryEntity("operateentry");
      if (!operateEntries.isEmpty()) {
        for (int i = 0; i < operateEntries.size(); i++) {
          model.setValue("operate", null, i);
        }
      }
      FilterGrid filterGrid = this.getControl("billfiltergrid");
      filterGrid.SetValue(new FilterCondition());
      model.setValue("billfilter", "");

      // 如果来源单据调整，需要同步单据条件可选列
      setCols4FilterGridAndOpe();
    }

    if ("srcbillentry".equals(key)) {
      model.setValue("srcbillentryname", null);
    }

    model.setValue("materialcol", null);
    model.setValue("materialmastercol", null);
    model.setValue("snbaseqtycol", null);
    model.setValue("invorgcol", null);

    DynamicObjectCollection snmainfEntries = model.getEntryEntity("snmainfentry");
    DynamicObjectCollection sntrackEntries = model.getEntryEntity("sntrackentry");
    DynamicObjectCollection sntrkvalEntries = model.getEntryEntity("sntrkvalentry");
    if (!snmainfEntries.isEmpty()) {
      for (int i = 0; i < snmainfEntries.size(); i++) {
        model.setValue("snmainfsrcbillcolno", null, i);
        model.setValue("snmainfsrcbillcol", null, i);
      }
    }
    if (!sntrackEntries.isEmpty()) {
      for (int i = 0; i < sntrackEntries.size(); i++) {
        model.setValue("sntracksrcbillcolno", null, i);
        model.setValue("sntracksrcbillcol", null, i);
      }
    }
    if (!sntrkvalEntries.isEmpty()) {
      for (int i = 0; i < sntrkvalEntries.size(); i++) {
        model.setValue("sntrkvalsrcbillcolno", null, i);
        model.setValue("sntrkvalsrcbillcol", null, i);
      }

    }
    model.endInit();
    // Many fields and rows changed, so the whole view is refreshed once after endInit.
    this.getView().updateView();
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    // Only the save operation gets extra preparation here; other operations pass through
    // unchanged.
    final String key = ((AbstractOperate) e.getSource()).getOperateKey();
    switch (key) {
      case "save":
        beforeSave(e);
        break;
      default:
    }
  }

  private void beforeSave(BeforeDoOperationEventArgs e) {
    final IDataModel model = getModel();
    // 单据条件信息也需要转换保存
    final String billFilterInfo = this.parseBillFilterInfo();
    model.setValue("billfilter", billFilterInfo);
    //表单明细设置默认"序列号关联单据体"
    if (model.getValue("enterlayout") == null) {
      DynamicObject object = BusinessDataServiceHelper.loadSingle("bos_entityobject",
          new QFilter[]{new QFilter("number", "=", "sbs_billsnrelation")});
      model.beginInit();
      model.setValue("enterlayout", object);
      model.endInit();
      this.getView().updateView("enterlayout");
    }
  }

  private String parseBillFilterInfo() {
    // Reads the current grid state and serializes it in the JSON form that bindBillFilterInfo
    // parses back.
    FilterGrid grid = this.getControl("billfiltergrid");
    FilterCondition condition = grid.getFilterGridState().getFilterCondition();
    return SerializationUtils.toJsonString(condition);
  }

  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    // Fills srcbillentryname from the display name of the stored source entry. It then gives the
    // translator, for each mapping column, the entry, the entity the id belongs to, the id column
    // and the name column the pickers fill with node text.
    final FieldFormTranslator translator = FieldFormTranslator.create(this.getModel());
    String billEntity = null;
    final DynamicObject srcObj = (DynamicObject) this.getModel().getValue("srcbillobj");
    if (srcObj != null) {
      billEntity = srcObj.getString("number");
    }
    if (billEntity != null) {
      final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntity);
      final String entryKey = (String) this.getModel().getValue("srcbillentry");
      // The name is filled only when a source bill, a stored entry key and a matching property all
      // exist.
      if (entryKey != null) {
        final IDataEntityProperty prop = entityType.findProperty(entryKey);
        if (prop != null) {
          this.getModel().setValue("srcbillentryname",
              prop.getDisplayName().getLocaleValue());
        }
      }
    }
    try {
      translator.entryToEntryTranslate("snmainfentry", "bd_snmainfile", "snmainfcol", "snmainfcolno");
      translator.entryToEntryTranslate("snmainfentry", billEntity, "snmainfsrcbillcol", "snmainfsrcbillcolno");
      translator.entryToEntryTranslate("sntrackentry", "bd_snmovetrack", "sntrackcol", "sntrackcolno");
      translator.entryToEntryTranslate("sntrackentry", billEntity, "sntracksrcbillcol", "sntracksrcbillcolno");
      translator.entryToEntryTranslate("sntrkvalentry", "bd_snmovetrack", "sntrkvalcol", "sntrkvalcolno");
      translator.entryToEntryTranslate("sntrkvalentry", billEntity, "sntrkvalsrcbillcol", "sntrkvalsrcbillcolno");
      // The bill relation column is translated against the layout entity, the same one used by its
      // picker and by getColType.
      translator.entryToEntryTranslate("inputsnentity", getLayoutType(), "billsnrelationcol", "billsnrelationcolname");
      translator.entryToEntryTranslate("inputsnentity", "bd_snmovetrack_rel", "snmovetrackrelcol", "snmovetrackrelcolname");
      translator.entryToEntryTranslate("inputsnentity", "bd_snmainfile", "snmainfilecol", "snmainfilecolname");
    } catch (Exception exception) {
      this.getView().showErrorNotification(exception.getMessage());
    } finally {
      // The data-changed flag is reset in finally, so these load-time writes do not mark the
      // loaded record as modified.
      this.getModel().setDataChanged(false);
    }
  }
}
