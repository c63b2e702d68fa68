package zsu.cacheable.kcp.backend

import org.jetbrains.kotlin.ir.builders.IrBuilderWithScope
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrClassReference
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrClassReferenceImpl
import org.jetbrains.kotlin.ir.types.IrType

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
