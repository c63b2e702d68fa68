package zsu.cacheable.kcp.backend

import org.jetbrains.kotlin.backend.common.extensions.*
import org.jetbrains.kotlin.ir.builders.*
import org.jetbrains.kotlin.ir.expressions.*
import org.jetbrains.kotlin.ir.expressions.impl.IrClassReferenceImpl
import org.jetbrains.kotlin.ir.types.*
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

private fun IrBuilderWithScope.kClassReference(
    cacheableSymbols: CacheableSymbols,
    classType: IrType
): IrClassReference {
    // Offsets come from the builder, so the reference shares the surrounding call's position.
    return IrClassReferenceImpl(
        startOffset = startOffset,
        endOffset = endOffset,
        type = cacheableSymbols.kotlinClassType,
        symbol = context.irBuiltIns.kClassClass,
        classType = classType,
    )
}
private fun IrBuilderWithScope.kClassToJavaClass(
    cacheableSymbols: CacheableSymbols,
    kClassReference: IrExpression
): IrCall {
    // Null dispatch receiver: the getter is an extension, so the KClass goes in extensionReceiver.
    return irGet(
        cacheableSymbols.javaLangClassType,
        null,
        cacheableSymbols.kClassJavaGetterSymbol
    ).apply { extensionReceiver = kClassReference }
}

/**
 * Builds the IR for classType::class.java, yielding a java.lang.Class expression.
 */
internal fun IrBuilderWithScope.javaClassReference(
    cacheableSymbols: CacheableSymbols,
    classType: IrType
): IrCall = kClassToJavaClass(
    cacheableSymbols,
    kClassReference(cacheableSymbols, classType),
)

class CacheableSymbols(context: IrPluginContext) {
    val kotlinClassType = context.irBuiltIns.kClassClass.starProjectedType
    val kClassJavaGetterSymbol = context.referenceProperties(
        CallableId(FqName("kotlin.jvm"), Name.identifier("java"))
    ).single().owner.getter!!.symbol
    val javaLangClassType = kClassJavaGetterSymbol.owner.returnType
    private val unsafe = FqName("kotlin.jvm.internal.unsafe")
    val monitorEnter = context.referenceFunctions(CallableId(unsafe, Name.identifier("monitorEnter"))).single()
    val monitorExit = context.referenceFunctions(CallableId(unsafe, Name.identifier("monitorExit"))).single()
}
