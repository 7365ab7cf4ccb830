package com.brivivel.android.app.rpc;

/** A JSON-RPC request body: the method and its positional params. */
public class RpcRequest {
    /**
     * Public final fields, so the converter writes them as the JSON body.
     */
    public final String jsonrpc = "2.0";
    public final String method;
    public final Object[] params;

    public RpcRequest(String method, Object... params) {
        this.method = method;
        this.params = params;
    }
}
