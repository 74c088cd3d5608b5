/*
 * Handles a business event whose source is JSON text holding one object or an array of objects.
 * For each object it calls BOMVersionUtil.autoCreateBOMVersion with the ids nested under
 * createorg, masterid and bomversionrule. The three fields are shared working state:
 * initParamAndCreateBOMVersion resets and refills them for each object, so after handleEvent
 * returns they hold the last object's ids.
 */
package kd.bd.sbd.mq.consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

/**
 * <p>监听事件</p>
 * 
 * @category 同步创建BOM版本
 */
public class BOMVersionEvent implements IEventServicePlugin{

	/**
	 * The ids of the element being handled; each element starts from 0.
	 */
	protected Long createorgid = 0L;
	protected Long masterid = 0L;
	protected Long bomversionruleid = 0L;

	@Override
	public Object handleEvent(KDBizEvent e){
		// A source that parses to null returns at once, and one that parses to neither an array
		// nor an object is ignored; the event id is returned in every case.
		Object jParamObject = JSONObject.parse(e.getSource());
		if (jParamObject == null){
			return e.getEventId();
		}
		if (jParamObject instanceof JSONArray)
		{
			JSONArray jarray = (JSONArray)jParamObject;
			for(int i=0; i<jarray.size(); i++){
				JSONObject jparam = jarray.getJSONObject(i);
				initParamAndCreateBOMVersion(jparam);
			}
		}
		else if (jParamObject instanceof JSONObject)
		{
			JSONObject jparam = (JSONObject)jParamObject;
			initParamAndCreateBOMVersion(jparam);
		}
		return e.getEventId();
	}

	private void initParamAndCreateBOMVersion(JSONObject jparam)
	{
		// The reset stops an object that lacks a key from reusing the id of the previous array
		// element.
		createorgid = masterid = bomversionruleid = 0L;
		if (jparam.get("createorg") != null)
		{
			JSONObject org = jparam.getJSONObject("createorg");
			// Long.valueOf throws NumberFormatException on a non-numeric id, which leaves
			// handleEvent and skips the remaining array elements.
			createorgid = Long.valueOf(org.getString("id"));
		}
		if (jparam.get("masterid") != null)
		{
			JSONObject master = jparam.getJSONObject("masterid");
			masterid = Long.valueOf(master.getString("id"));
		}
		if (jparam.get("bomversionrule") != null)
		{
			JSONObject bomversion = jparam.getJSONObject("bomversionrule");
			bomversionruleid = Long.valueOf(bomversion.getString("id"));
		}

		// Runs even when a key is absent; the missing id is then 0 and no version is made.
		BOMVersionUtil.autoCreateBOMVersion(createorgid, masterid, bomversionruleid);
	}
}
