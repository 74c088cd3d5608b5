/*
 * Handles a business event whose source string is a JSON array of maps. It takes the sourceentryid
 * list from the first map and, if that list is non-empty, passes it to deleteTrackNumber on the
 * sbd TrackNumberService. It returns "OK" whether or not anything was deleted.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Title:TrackNumberDeleteOp
 * @Description: 识别号插件
 */
public class TrackNumberDeleteOp implements IEventServicePlugin {
	@Override
	public Object handleEvent(KDBizEvent evt) {
		// 获取要删除的识别号id
		String sourceEntryId = evt.getSource();
		List<Map> mapEntryIds = new ArrayList<>(16);
		List<String> entryIds = new ArrayList<>(16);
		// A null source keeps the empty default lists, so no delete call is made.
		if (sourceEntryId != null) {
			mapEntryIds = JSON.parseArray(sourceEntryId, Map.class);
		}
		if (mapEntryIds != null && mapEntryIds.size() > 0) {
			entryIds = (List<String>) mapEntryIds.get(0).get("sourceentryid");
		}
		// 删除对应的识别号
		if (entryIds != null && entryIds.size() > 0) {
			DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService", "deleteTrackNumber",
					new Object[] { entryIds });

		}
		return "OK";
	}
}
