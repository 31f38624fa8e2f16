package kf.epf.relayserver;

// Receiverの接続状態を通知するためのインターフェース
interface IConnReceiverListener {
	/** Receiverが接続したことを通知する */
	void receiverConnected();
	/** Receiverが切断されたことを通知する */
	void receiverClosed();
}
