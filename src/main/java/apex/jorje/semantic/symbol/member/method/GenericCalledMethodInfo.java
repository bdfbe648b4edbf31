package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * A call through a user generic interface. The call goes to the unreified interface method, with
 * every type variable of its emit signature erased to Object; the caller converts the result back.
 */
public class GenericCalledMethodInfo extends DelegatingMethodInfo {

    public GenericCalledMethodInfo(MethodInfo method) {
        super(method);
    }

    @Override
    public Signature getEmitSignature() {
        // Keeps the unreified method's name. Only a type that is itself an ArgumentTypeInfo
        // becomes Object; other types stay as they are.
        Signature original = MethodUtil.getUnreifiedMethod(delegate).getEmitSignature();
        return SignatureFactory.create(
            original.getName(),
            erase(original.getReturnType()),
            original.getParameterTypes().stream().map(GenericCalledMethodInfo::erase).toArray(TypeInfo[]::new));
    }

    @Override
    public AsmMethod.Builder getAsmMethodBuilder() {
        // Setting the erased signature here makes the inherited getAsmMethod emit the erased call
        // too.
        return MethodUtil.getUnreifiedMethod(delegate).getAsmMethodBuilder().setSignature(getEmitSignature());
    }

    private static TypeInfo erase(TypeInfo type) {
        return type instanceof ArgumentTypeInfo ? TypeInfos.OBJECT : type;
    }
}
