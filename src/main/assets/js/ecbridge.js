/*
 * 统一工作台网页插件桥（页面引用 <script src=".../ecbridge.js"></script>，由客户端assets提供）
 *
 * ECBridge.exec(服务名, 动作, 参数数组, 成功回调, 失败回调)
 *   经 prompt("", "ec-bridge-js:服务:动作:[成功回调名,失败回调名,参数...]") 交给客户端插件，
 *   客户端以 回调函数名('字符串') 回调，字符串为JSON文本或提示文字。
 *   参数中不能含 ":"，URL 参数须先 encodeURIComponent。
 *
 * 例：ECBridge.exec("ECGetLocation", "GetLocation", [], function (data) { var c = JSON.parse(data); }, alert);
 */
(function (window) {
    if (window.ECBridge) {
        return;
    }
    var seq = 0;

    window.ECBridge = {
        exec: function (service, action, args, success, fail) {
            var okName = "ecbridge_cb_" + (seq++);
            var failName = "ecbridge_cb_" + (seq++);
            window[okName] = function (data) {
                delete window[okName];
                delete window[failName];
                if (typeof success === "function") {
                    success(data);
                }
            };
            window[failName] = function (data) {
                delete window[okName];
                delete window[failName];
                if (typeof fail === "function") {
                    fail(data);
                }
            };
            var list = [okName, failName].concat(args || []);
            var text = JSON.stringify(list);
            if (text.indexOf(":") >= 0) {
                throw new Error("ECBridge: 参数中不能含 ':'，URL 请先 encodeURIComponent");
            }
            prompt("", "ec-bridge-js:" + service + ":" + action + ":" + text);
        }
    };
})(window);
