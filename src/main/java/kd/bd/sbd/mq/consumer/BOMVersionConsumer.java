/*
 * Consumes a queue message whose body is a data object, reads its create organization, master and
 * version-rule references, and passes them to BOMVersionUtil.autoCreateBOMVersion. The message is
 * acknowledged only when that call returns without an exception. Otherwise the message is
 * discarded, and the same object is marked with status B and saved, so the failure is recorded on
 * the object itself.
 */
package kd.bd.sbd.mq.consumer;

import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>BOM版本自动生成消息队列接收器</p>
 * 
 * @category 同步创建BOM版本
 */
@Deprecated
public class BOMVersionConsumer implements MessageConsumer {
    
    private static Log logger = LogFactory.getLog(BOMVersionConsumer.class);
    
    public static final String PROP_CREATEORG = "createorg";
    public static final String PROP_MASTERID = "masterid";
    public static final String PROP_BOMVERSIONRULE = "bomversionrule";

	public BOMVersionConsumer() {}

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {

		logger.info("enter BOMVersionConsumer onMessage");

		boolean isSuccess = true;

		// The cast sits outside the try so that the finally block can reach obj to mark and save
		// it when the work fails.
		DynamicObject obj = (DynamicObject) body;
		try {
			
			DynamicObject createorg = obj.getDynamicObject(PROP_CREATEORG);
	    	DynamicObject material = obj.getDynamicObject(PROP_MASTERID);
	    	DynamicObject bomVersionRule = obj.getDynamicObject(PROP_BOMVERSIONRULE);
	    	
	    	logger.info("BOMVersionConsumer autoCreateBOMVersion start");
	    	BOMVersionUtil.autoCreateBOMVersion(createorg, material, bomVersionRule, null, null);
	    	logger.info("BOMVersionConsumer autoCreateBOMVersion end");
	    	
		} catch (KDException e) {
			isSuccess = false;
            logger.error("BOMVersionConsumer KDException:" + e.getMessage());
        } catch (Exception e) {
        	isSuccess = false;
            logger.error("BOMVersionConsumer Exception:" + e.getMessage());
        } finally {
        	
        	// Any exception, KDException or other, leads to the discard branch; the two catch
        	// blocks differ only in their log prefix.
        	if (isSuccess) {
				acker.ack(messageId);
				logger.info("BOMVersionConsumer create success");
			} else {
				acker.discard(messageId);
				obj.set("status", "B");
				SaveServiceHelper.save(new DynamicObject[]{obj});
			}
        }

	}
}
