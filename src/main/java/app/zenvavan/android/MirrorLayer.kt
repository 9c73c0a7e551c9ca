package app.zenvavan.android

/** The mirroring layer block (BridgeServiceLambda36's last kind) under the name the back button uses. */
typealias BridgeServiceLayerBlock = BridgeServiceLambda36
