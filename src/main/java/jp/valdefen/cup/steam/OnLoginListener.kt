package jp.valdefen.cup.steam

/**
 * ログイン完了時に呼ばれるコールバック
 */
interface OnLoginListener {
	/**
	 * ログイン完了時に呼ばれる
	 * @param result 結果
	 *               SteamClient.SUCCESS (0) 成功
	 *               SteamClient.CANCEL (1) キャンセル
	 *               SteamClient.INVALID_ARGUMENT (2) 引数が無効
	 *               SteamClient.LOGIN_FAILED (3) ログインに失敗
	 *               SteamClient.NOT_SUPPORT_PLATFORM (4) platform に対応するOpenIDがない
	 *               SteamClient.NOT_SUPPORT_OS (5) 端末のOSに対応していない
	 *               SteamClient.DOES_NOT_RESPOND (6) platform に対応するOpenIDが応答しない
	 *               SteamClient.UNKNOWN_ERROR (99) その他の致命的なエラー
	 * @param id_token 結果(文字列形式)が返る文字列
	 */
	fun onLogin(result: Int, id_token: String)
}
