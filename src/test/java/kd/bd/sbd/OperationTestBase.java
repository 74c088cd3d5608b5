/*
 * Tests extending this class build objects from JSON with create, store them directly with seed,
 * read them back with load, and push them through a platform operation with run. Because JUnit 5
 * runs superclass @BeforeEach methods before subclass ones, a subclass's own seeding always lands
 * in a freshly reset store under user 1 with no permitted orgs.
 */
package kd.bd.sbd;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Console;

/**
 * 测试基类：每个测试前重建数据库，按 JSON 造数，经平台操作服务执行实体绑定的插件。
 */
public abstract class OperationTestBase {

    @BeforeEach
    public void resetDatabase() {
        kd.bos.stub.Store.reset();
        // Operations that stamp a user read this id, so a test that needs another user must set it
        // after this reset.
        RequestContext.get().setUserId("1");
        RequestContext.get().getPermOrgs().clear();
    }

    /** 新建对象（引用按 id，分录为数组），不保存 */
    protected static DynamicObject create(String entity, String json) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Feature.OrderedField keeps the JSON key order, so fields are filled in the order they
        // are written.
        Console.fill(o, JSON.parseObject(json, Feature.OrderedField));
        return o;
    }

    /** 直接入库的数据（不经操作插件） */
    protected static DynamicObject seed(String entity, String json) {
        DynamicObject o = create(entity, json);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Tests treat a null result as proof that a delete removed the record.
     */
    protected static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Each passed object is one row of the operation, and its position in the array becomes the
     * row index in the error messages.
     */
    protected static OperationResult run(String operationKey, String entity, DynamicObject... objects) {
        return OperationServiceHelper.executeOperate(operationKey, entity, objects, OperateOption.create());
    }
}
