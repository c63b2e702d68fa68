/*
 * A compiler plugin backend that turns each Cacheable-annotated function with a block body into a
 * memoized one. The registrar installs an IR generation extension that runs
 * SynchronizedTransformer over the module, and CacheableSymbols resolves the needed library
 * symbols once. For each match, the transformer adds a nullable field to the owning class, routes
 * the function's own returns through that field, and prepends an early return for when the field
 * is set. Unless the mode is NONE, the body is then run between monitorEnter and monitorExit on
 * the owner's java.lang.Class, with the exit in a finally block.
 */
package zsu.cacheable.kcp.backend

import org.jetbrains.kotlin.backend.common.extensions.*
import org.jetbrains.kotlin.backend.common.lower.*
import org.jetbrains.kotlin.compiler.plugin.*
import org.jetbrains.kotlin.config.*
import org.jetbrains.kotlin.ir.*
import org.jetbrains.kotlin.ir.builders.*
import org.jetbrains.kotlin.ir.builders.declarations.*
import org.jetbrains.kotlin.ir.declarations.*
import org.jetbrains.kotlin.ir.expressions.*
import org.jetbrains.kotlin.ir.expressions.impl.IrClassReferenceImpl
import org.jetbrains.kotlin.ir.types.*
import org.jetbrains.kotlin.ir.util.*
import org.jetbrains.kotlin.ir.visitors.*
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import zsu.cacheable.CacheMode

/**
 * Builds the expression T::class, typed as KClass<*>.
 */
private fun IrBuilderWithScope.kClassReference(
    cacheableSymbols: CacheableSymbols,
    classType: IrType
): IrClassReference {
    return IrClassReferenceImpl(
        startOffset = startOffset,
        endOffset = endOffset,
        type = cacheableSymbols.kotlinClassType,
        symbol = context.irBuiltIns.kClassClass,
        classType = classType,
    )
}
/**
 * Calls the java extension getter with the KClass as extension receiver, giving kClass.java.
 */
private fun IrBuilderWithScope.kClassToJavaClass(
    cacheableSymbols: CacheableSymbols,
    kClassReference: IrExpression
): IrCall {
    return irGet(
        cacheableSymbols.javaLangClassType,
        null,
        cacheableSymbols.kClassJavaGetterSymbol
    ).apply { extensionReceiver = kClassReference }
}

/**
 * Yields T::class.java for classType, which the transformer uses as the lock object.
 */
internal fun IrBuilderWithScope.javaClassReference(
    cacheableSymbols: CacheableSymbols,
    classType: IrType
): IrCall = kClassToJavaClass(
    cacheableSymbols,
    kClassReference(cacheableSymbols, classType),
)

/**
 * Each single() throws if a lookup finds no match or several, so compilation stops when a symbol
 * cannot be resolved.
 */
class CacheableSymbols(private val context: IrPluginContext) {
    val kotlinClassType = context.irBuiltIns.kClassClass.starProjectedType
    val kClassJavaGetterSymbol = context.referenceProperties(
        CallableId(FqName("kotlin.jvm"), Name.identifier("java"))
    ).single().owner.getter!!.symbol
    val javaLangClassType = kClassJavaGetterSymbol.owner.returnType
    // Both take the lock object as their first argument.
    val monitorEnter = unsafe("monitorEnter")
    val monitorExit = unsafe("monitorExit")

    private fun unsafe(name: String) =
        context.referenceFunctions(CallableId(FqName("kotlin.jvm.internal.unsafe"), Name.identifier(name))).single()
}

@OptIn(ExperimentalCompilerApi::class)
class CacheableCompilerPluginRegistrar : CompilerPluginRegistrar() {
    override val supportsK2 = true
    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        IrGenerationExtension.registerExtension(object : IrGenerationExtension {
            override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) =
                moduleFragment.transformChildrenVoid(SynchronizedTransformer(pluginContext))
        })
    }
}

class SynchronizedTransformer(private val context: IrPluginContext) : IrElementTransformerVoid() {
    private val symbols = CacheableSymbols(context)

    /**
     * Only functions that carry the annotation and have a block body are rewritten. Any other
     * function goes through the default traversal, and a rewritten one is returned without
     * visiting its nested declarations.
     */
    override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
        val annotation = declaration.getAnnotation(FqName("zsu.cacheable.Cacheable"))
        val body = declaration.body as? IrBlockBody
        if (annotation == null || body == null) return super.visitSimpleFunction(declaration)
        // Requires a class member, because parentAsClass and the dispatch receiver lookup both
        // expect one.
        val owner = declaration.parentAsClass
        val type = declaration.returnType
        // A function named load gets a field load$cache of type T?. Null means the value is not
        // yet computed, so a function that returns null runs again on each call.
        val field = owner.addField("${declaration.name}\$cache", type.makeNullable())
        with(DeclarationIrBuilder(context, declaration.symbol)) {
            fun receiver() = irGet(declaration.dispatchReceiverParameter!!)
            body.transformChildrenVoid(object : IrElementTransformerVoid() {
                override fun visitReturn(expression: IrReturn): IrExpression {
                    // Only returns that target this function are changed, not those of nested
                    // lambdas. The value is stored in the field, and the field is read back as the
                    // result.
                    if (expression.returnTargetSymbol == declaration.symbol) expression.value = irBlock {
                        +irSetField(receiver(), field, expression.value)
                        +irGetField(receiver(), field, type)
                    }
                    return super.visitReturn(expression)
                }
            })
            // This is added after the return rewrite, so the early return is not itself wrapped in
            // a store.
            body.statements.add(0, irIfThen(irNotEquals(irGetField(receiver(), field), irNull()), irReturn(irGetField(receiver(), field, type))))
            // An omitted argument is not an IrGetEnumValue, so the default falls through to the
            // locking path.
            val mode = annotation.getValueArgument(0)
            if (mode is IrGetEnumValue && mode.symbol.owner.name.asString() == CacheMode.NONE.name) return declaration
            // Each call gets its own Owner::class.java expression. The lock is the class object,
            // so all instances of the owner share it.
            val (enter, exit) = listOf(symbols.monitorEnter, symbols.monitorExit).map {
                irCall(it).apply { putValueArgument(0, javaClassReference(symbols, owner.defaultType)) }
            }
            // The finally part releases the lock on every return or exception, including the early
            // cached return.
            declaration.body = irBlockBody {
                +enter
                +irTry(context.irBuiltIns.unitType, irBlock { body.statements.forEach { +it } }, emptyList(), exit)
            }
        }
        return declaration
    }
}
