/*
 * Keeps one ConnWorkerModel per user ID and hands it to the two sides of a relay: the receiver
 * side creates a new model when none is live, while the connector side can only join an existing
 * live model. A connector therefore succeeds only after a receiver has registered under the same
 * user ID. All three methods synchronize on the holder, so lookups, replacements and removals on
 * the shared map never interleave.
 */
package kf.epf.relayserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 接続処理情報保持クラス */
class ConnWorkerModelHolder {
	
	private final EpfRelayServerConfig conf;
	
	private final Map<String,ConnWorkerModel> uid2Model = new HashMap<String,ConnWorkerModel>();
	
	ConnWorkerModelHolder(EpfRelayServerConfig conf) {
		this.conf = conf;
	}
	
	/** 接続処理モデルを取得しcnnConnectorを設定する。取得できない場合はnullを返す */
	synchronized ConnWorkerModel getModelAndSetConnector(final String userId, final ConnModel connConnector, final String accessPass){
		ConnWorkerModel model = uid2Model.get(userId);
		// Model取得できない場合はエラー終了
		if( model == null || !model.checkAlive()){
			// The dead or missing entry is dropped at once, so the next receiver registration
			// starts from a new model.
			uid2Model.remove(userId);
			return null;
		}
		// Connectorを設定できない場合はエラー終了
		boolean ok = model.addConnConnector(connConnector, accessPass);
		if( !ok ) return null;
		return model;
	}
	
	/** 接続処理モデルを取得（または生成）しcnnReceiverを設定する。取得できない場合はnullを返す */
	synchronized ConnWorkerModel getModelAndSetReceiver(final String userId, final ConnModel connReceiver, final String accessPass){
		ConnWorkerModel model = uid2Model.get(userId);
		// 接続処理モデルがない場合は生成
		if( model == null || !model.checkAlive() ){
			model = new ConnWorkerModel(conf);
			uid2Model.put(userId, model);
		}
		boolean ok = model.setConnReceiver(connReceiver, accessPass);
		if (!ok) return null;
		return model;
	}
	
	synchronized void checkModelAlive(){
		for(Iterator<ConnWorkerModel> it=uid2Model.values().iterator(); it.hasNext();){
			ConnWorkerModel model = it.next();
			// ModelがDeadでnextTimeDayを過ぎている場合はMapからModelを破棄
			boolean alive = model.checkAlive();
			// A dead model is kept until nextTimeDay has passed, so it is not swept at once.
			if( !alive && model.nextTimeDay < System.currentTimeMillis() ) it.remove();
		}
	}
	
}
