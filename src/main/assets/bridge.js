// 页面一侧的桥：BKBridge.call(action, params, callback) 调用原生，原生以 BKBridge.ResultCallBack(id, value) 回答
var API_ROOT = 'https://api.service.example';
var BKBridge = {
    seq: 0,
    callbacks: {},
    call: function (action, params, callback) {
        var id = 'cb' + (++BKBridge.seq);
        if (callback) {
            BKBridge.callbacks[id] = callback;
        }
        NativeBridge.JsBridge(action, id, encodeURIComponent(JSON.stringify(params || {})));
    },
    ResultCallBack: function (id, value) {
        var callback = BKBridge.callbacks[id];
        if (callback) {
            callback(value);
        }
    }
};
function dataFromBack(data) {}
function bk_update_page() { location.reload(); }
function bk_reload_page() { location.reload(); }
function tabbarDidSelected(data) {}
function viewWillAppear() {}
