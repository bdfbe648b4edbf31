/*
 * Walks the AST of one top-level Apex type and records each external type it depends on into a
 * list, along with some untyped dependencies taken from annotation parameters. The visit methods
 * for declarations, expressions, DML statements and members each pass a resolved TypeInfo, and the
 * written TypeRef when there is one, to checkAndAddReferenceRelationship. That method either walks
 * the TypeRef and the type arguments in step, or walks the type arguments alone. Every path ends
 * in addReferenceToList, which drops types from the referencing code unit and types that
 * ReferencedTypeVisitor rejects. Callers run the visitor over the tree and then read getReferences
 * or calculateReferencesForErrorPropagation; nothing here clears the list between runs.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.common.collect.MoreIterables;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewKeyValueObjectExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.ast.modifier.property.utils.InvocableMethodIconNameUtil;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.DmlDeleteStatement;
import apex.jorje.semantic.ast.statement.DmlInsertStatement;
import apex.jorje.semantic.ast.statement.DmlMergeStatement;
import apex.jorje.semantic.ast.statement.DmlUndeleteStatement;
import apex.jorje.semantic.ast.statement.DmlUpdateStatement;
import apex.jorje.semantic.ast.statement.DmlUpsertStatement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.SymbolScope;
import apex.jorje.semantic.ast.visitor.ValueScope;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.reference.TypeReferences;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.MoreLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Calculates references from a given type info.
 *
 * <p>The visitor is created for a single top-level type declaration and collects the external
 * dependencies of the AST within it.
 */
public class ReferenceVisitor extends AstVisitor<SymbolScope> {
    /**
     * The top-level type being analysed. isMyCodeUnit uses it to drop self references, and it is
     * the context for resolving qualified inner-type names.
     */
    private final TypeInfo referencingType;
    /**
     * Dependencies in the order they were visited. Entries are not merged, so a type used twice
     * gives two entries, each with its own location.
     */
    private final List<ExternalDependency> references;
    /**
     * Used only to resolve enclosing-type names in addReferencesWalkingTypeRef; getSymbols also
     * returns it.
     */
    private final SymbolResolver symbols;

    /**
     * Evaluated against the second argument of a Database upsert call and reacts only to
     * VariableExpression nodes. If that variable is an upsert field, the result carries the field
     * with UPSERT; otherwise it is the plain ReferenceInfo.UPSERT. The instance holds no state of
     * its own, because the result is stored in the scope.
     */
    private static final AstVisitor<ValueScope<ReferenceInfo>> GET_UPSERT_REFERENCE =
            new AstVisitor<ValueScope<ReferenceInfo>>() {
                @Override
                public void visitEnd(VariableExpression node, ValueScope<ReferenceInfo> scope) {
                    ReferenceInfo reference = VariableUtil.isUpsertField(node.getVariable())
                            ? ReferenceInfo.builder()
                                    .setVariable(node.getVariable())
                                    .setDmlOperation(DmlOperation.UPSERT)
                                    .build()
                            : ReferenceInfo.UPSERT;
                    scope.setValue(reference);
                }
            };

    /**
     * Create a reference visitor that will collect references of all types that the
     * referencing type depends on.
     *
     * @param referencingType the type whose references are collected. This type <b>must</b> be a top-level declaration.
     * @throws AssertionError if {@code referencingType} is anything other than a top-level declaration.
     */
    public ReferenceVisitor(TypeInfo referencingType, SymbolResolver symbols) {
        // This check runs only when JVM assertions are enabled.
        assert TypeInfoUtil.isTopLevel(referencingType)
                : "Reference visitors can only be created for top level types";
        this.referencingType = referencingType;
        this.symbols = symbols;
        // Each visitor starts with an empty list of its own, matching the
        // one-visitor-per-top-level-type contract.
        this.references = new ArrayList<>();
    }

    public TypeInfo getReferencingType() {
        return referencingType;
    }

    /**
     * Returns the live list that visits append to, not a snapshot.
     */
    public List<ExternalDependency> getReferences() {
        return references;
    }

    @Override
    public boolean defaultVisit() {
        return true;
    }

    @Override
    public boolean visit(UserClass node, SymbolScope scope) {
        // super class
        TypeInfo superType = node.getDefiningType().parents().superType();
        // A class with no written super type ref records nothing here, whatever parents() reports,
        // because ifPresent skips an empty Optional.
        Optional<TypeRef> superTypeRef =
                node.getDefiningType().getCodeUnitDetails().getSuperTypeRef();
        superTypeRef.ifPresent(
                typeRef ->
                        checkAndAddReferenceRelationshipWithoutField(superType, typeRef, node.getLoc()));

        // interfaces
        List<TypeRef> interfaceRefs =
                node.getDefiningType().getCodeUnitDetails().getInterfaceTypeRefs();
        // Pairs each immediate interface with the TypeRef at the same position, so both lists must
        // share order and length.
        int index = 0;
        for (TypeInfo interfaceType : node.getDefiningType().parents().immediateInterfaces()) {
            checkAndAddReferenceRelationshipWithoutField(interfaceType, interfaceRefs.get(index), node.getLoc());
            index++;
        }
        return true;
    }

    @Override
    public boolean visit(UserInterface node, SymbolScope scope) {

        // super interface
        Collection<TypeInfo> superTypes = node.getDefiningType().parents().immediateInterfaces();
        List<TypeRef> superTypeRefs =
                node.getDefiningType().getCodeUnitDetails().getInterfaceTypeRefs();
        // As with the super type, the resolved interfaces and the written refs are expected to
        // match one for one.
        assert superTypeRefs.size() == superTypes.size() : "interface type ref to type mismatch";
        if (!superTypeRefs.isEmpty()) {
            // getOnlyElement fixes the single-super-interface rule before the ref is used.
            TypeInfo superType = MoreIterables.getOnlyElement(superTypes);
            assert superTypeRefs.size() == 1 : "an interface can only extend a single interface";

            checkAndAddReferenceRelationshipWithoutField(superType, superTypeRefs.get(0), node.getLoc());
        }
        return true;
    }

    @Override
    public boolean visit(UserTrigger node, SymbolScope scope) {
        TypeInfo sobjectTypeInfo = node.getTargetType();
        // Passing YES keeps the trigger's target SObject even when it is written with the Schema
        // qualifier. A null SObject ref becomes an empty Optional, which falls back to walking
        // type arguments.
        checkAndAddReferenceRelationship(
                sobjectTypeInfo,
                node.getLoc(),
                Optional.ofNullable(node.getSObjectTypeRef()),
                ReferenceInfo.empty(),
                ReferencedFromTriggerDecl.YES);
        return true;
    }

    @Override
    public boolean visit(ClassRefExpression node, SymbolScope scope) {
        // When the class reference resolves to a variable, the dependency goes against that
        // variable's defining type, with the variable attached and marked as not reached via a
        // foreign key. Otherwise the class type itself is recorded with its written ref.
        if (node.getVariable().isPresent()) {
            Variable variable = node.getVariable().get();
            checkAndAddVariableRelationship(
                    variable.getDefiningType(),
                    variable.getLoc(),
                    ReferenceInfo.builder()
                            .setVariable(variable)
                            .setReferencedViaForeignKey(false)
                            .build());
        } else {
            checkAndAddReferenceRelationshipWithoutField(node.getClassType(), node.getTypeRef(), node.getLoc());
        }
        return true;
    }

    @Override
    public boolean visit(CastExpression node, SymbolScope scope) {
        // Records the target type of a cast, walked together with the type as written.
        checkAndAddReferenceRelationshipWithoutField(node.getCastType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(InstanceOfExpression node, SymbolScope scope) {
        // Records the type on the right of instanceof, walked together with its written ref.
        checkAndAddReferenceRelationshipWithoutField(
                node.getInstanceOfType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(ReferenceExpression node, SymbolScope scope) {
        // For a method reference, the last variable in the chain is treated as the receiver of the
        // call.
        boolean isMethodCall = node.getReferenceType() == ReferenceType.METHOD;
        // This runs for every reference expression, before both the special-static branch and the
        // variable walk.
        SObjectReferenceUtil.get().addSObjectTypeIfStaticReference(node, this);
        // A special static replaces the variable chain. Only it is visited, marked as last, and
        // the early return skips node.getVariables().
        if (isMethodCall && node.getSpecialStatic() != null) {
            VariableReferenceUtil.get()
                    .variableVisit(this, node.getSpecialStatic(), node, ReferenceType.LOAD, false, true);
            return true;
        }
        Optional<Variable> previous = Optional.empty();
        // The counter is 1-based so that it equals the list size exactly at the last variable. For
        // a chain of three in a method call, only the third call gets true.
        int variableCounter = 1;
        for (Variable fieldInfo : node.getVariables()) {
            VariableReferenceUtil.get()
                    .variableVisit(
                            this,
                            fieldInfo,
                            node,
                            ReferenceType.LOAD,
                            previous.map(VariableUtil::isForeignKey).orElse(false),
                            isMethodCall && variableCounter == node.getVariables().size());
            ++variableCounter;
            previous = Optional.of(fieldInfo);
        }
        return true;
    }

    @Override
    public boolean visit(MethodCallExpression node, SymbolScope scope) {
        // Assumes the call was resolved; an empty Optional throws here.
        MethodInfo methodInfo = node.getMethod().get();
        TypeInfo definingType = methodInfo.getDefiningType();

        // DML done through a method call is recorded before the static-call check below.
        validateDatabaseMethods(methodInfo, node.getInputParameters(), node.getLoc());

        // Add the defining type of a static method as a reference, except for concrete SObject
        // types and unqualified calls to static methods of an ancestor of the current type.
        if (methodInfo.getModifiers().has(ModifierTypeInfos.STATIC)
                && !SObjectTypeInfoUtil.isConcreteSObject(methodInfo.getDefiningType())
                && (!EmptyReferenceExpression.isEmptyReference(node.getReferenceContext())
                        || !TypeInfoUtil.isAncestor(referencingType, definingType))) {
            // No TypeRef exists for a method's owner, so the defining type is walked through its
            // type arguments.
            checkAndAddReferenceRelationshipWithoutField(definingType, node.getLoc());
        }
        return true;
    }

    @Override
    public boolean visit(NewListInitExpression node, SymbolScope scope) {
        // Collection and object creation record the created type with its written TypeRef, so the
        // type arguments are checked against the source text. The sibling visits below do the
        // same.
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewMapInitExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewSetInitExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewListLiteralExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewSetLiteralExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewMapLiteralExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewObjectExpression node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(NewKeyValueObjectExpression node, SymbolScope scope) {
        // The created SObject type is recorded first, then one entry for each field set in the
        // literal.
        checkAndAddReferenceRelationshipWithoutField(node.getType(), node.getTypeRef(), node.getLoc());

        // This marks relationships between the SObject types, and fields which are set in a literal.  for example:
        // List<Account> accts = [SELECT Id from Account];
        // new contact(AccountId = accts.get(0).Id) // marks reference from Contact -> Account via AccountId.
        //
        // Fields other than the primary key that can be editable are tracked as edits.

        for (NewKeyValueObjectExpression.NameValueParameter parameter : node.getParameters()) {
            // Parameters that carry no SObject field are skipped.
            SObjectFieldInfo info = parameter.getSObjectField();
            if (info == null) {
                continue;
            }

            // Primary-key fields always get a null operation. In new Contact(Id = x, LastName =
            // 'a'), only LastName can become EDIT, and only if VariableUtil.canBeEditable allows
            // it.
            DmlOperation dmlOperation = isEditable(info, !info.isPrimaryKey());
            // Recorded against the field's own defining type, with the field marked as the last in
            // its chain.
            checkAndAddReferenceRelationshipWithField(
                    info.getDefiningType(),
                    node.getLoc(),
                    ReferenceInfo.builder()
                            .setVariable(info)
                            .setLast(true)
                            .setDmlOperation(dmlOperation)
                            .build());
        }
        return true;
    }

    @Override
    public boolean visit(VariableExpression node, SymbolScope scope) {
        // The last variable of the reference context decides the foreign-key flag. An empty
        // context makes getLast return null, which maps to false.
        boolean isReferencedViaForeignKey =
                Optional.ofNullable(Iterables.getLast(node.getReferenceContext().getVariables(), null))
                        .map(VariableUtil::isForeignKey)
                        .orElse(false);
        // A bare variable expression is always the end of its chain, so last is passed as true.
        VariableReferenceUtil.get()
                .variableVisit(
                        this,
                        node.getVariable(),
                        node.getReferenceContext(),
                        node.getReferenceType(),
                        isReferencedViaForeignKey,
                        true);
        return true;
    }

    /**
     * @param condition is the variable considered editable
     * @return the correct DmlOperation, null otherwise
     */
    /* package */ DmlOperation isEditable(Variable variable, boolean condition) {
        // Both the caller's condition and VariableUtil.canBeEditable must hold. Any other case
        // returns null, not a DmlOperation.
        return condition && VariableUtil.canBeEditable(variable) ? DmlOperation.EDIT : null;
    }

    private void validateDatabaseMethods(
            MethodInfo methodInfo, List<Expression> inputParameters, Location loc) {
        // Maps the method's DML operation to a ReferenceInfo. EDIT, LEAD_CONVERT, NONE and any
        // other value return without recording anything.
        ReferenceInfo referenceInfo;
        switch (methodInfo.getDmlOperation()) {
            case DELETE:
                referenceInfo = ReferenceInfo.DELETE;
                break;
            case INSERT:
                referenceInfo = ReferenceInfo.INSERT;
                break;
            case MERGE:
                referenceInfo = ReferenceInfo.MERGE;
                break;
            case UNDELETE:
                referenceInfo = ReferenceInfo.UNDELETE;
                break;
            case UPDATE:
                referenceInfo = ReferenceInfo.UPDATE;
                break;
            case UPSERT:
                // An upsert may also name its key field through the second argument.
                referenceInfo = getUpsertReference(inputParameters);
                break;
            case EDIT:
            case LEAD_CONVERT:
            case NONE:
            default:
                return;
        }
        // With assertions disabled, a DML method with no arguments is silently ignored.
        if (inputParameters.isEmpty()) {
            assert false : "asking to track dml operation reference for method without parameters";
            return;
        }
        // The recorded type is the first argument's type after TypeInfoUtil.peelType, so the
        // reference goes against that type and not the method's owner.
        TypeInfo paramType = TypeInfoUtil.peelType(inputParameters.get(0).getType());
        checkAndAddReferenceRelationshipWithField(paramType, loc, referenceInfo);
    }

    private ReferenceInfo getUpsertReference(List<Expression> inputParameters) {
        // A single-argument upsert has no key expression to inspect.
        return inputParameters.size() > 1
                ? ValueScope.evaluate(inputParameters.get(1), GET_UPSERT_REFERENCE, ReferenceInfo.UPSERT)
                : ReferenceInfo.UPSERT;
    }

    private boolean isMyCodeUnit(TypeInfo referredType) {
        // A type counts as the visitor's own only when its top-level type is equivalent to
        // referencingType and has the same unit type. This drops self references and references to
        // its own inner types.
        return TypeInfoEquivalence.isEquivalent(TypeInfoUtil.getTopLevel(referredType), referencingType)
                && TypeInfoUtil.getTopLevel(referredType).getUnitType() == referencingType.getUnitType();
    }

    private void checkAndAddReferenceRelationshipWithoutField(
            TypeInfo referredType, TypeRef referredTypeRef, Location loc) {
        // A null TypeRef becomes an empty Optional, which takes the type-argument walk.
        checkAndAddReferenceRelationship(
                referredType,
                loc,
                Optional.ofNullable(referredTypeRef),
                ReferenceInfo.empty(),
                ReferencedFromTriggerDecl.NO);
    }

    private void checkAndAddReferenceRelationshipWithoutField(TypeInfo referredType, Location loc) {
        // For callers that have no written TypeRef, such as a static call's defining type.
        checkAndAddReferenceRelationship(
                referredType,
                loc,
                Optional.empty(),
                ReferenceInfo.empty(),
                ReferencedFromTriggerDecl.NO);
    }

    private void checkAndAddReferenceRelationshipWithField(
            TypeInfo referredType, Location loc, ReferenceInfo info) {
        // Carries field or DML details in the ReferenceInfo but never a TypeRef.
        checkAndAddReferenceRelationship(
                referredType, loc, Optional.empty(), info, ReferencedFromTriggerDecl.NO);
    }

    private void checkAndAddReferenceRelationship(
            TypeInfo referredType,
            Location loc,
            Optional<TypeRef> typeRefOptional,
            ReferenceInfo referenceInfo,
            ReferencedFromTriggerDecl referencedFromTriggerDecl) {

        // The GENERATED_TYPE_REF sentinel is compared by identity and treated like an absent ref,
        // so only the resolved type's arguments are walked.
        if (typeRefOptional.isPresent() && typeRefOptional.get() != TypeReferences.GENERATED_TYPE_REF) {
            addReferencesWalkingTypeRef(
                    referredType, typeRefOptional.get(), loc, referenceInfo, referencedFromTriggerDecl);
        } else {
            addReferenceWalkingTypeArguments(referredType, loc, referenceInfo);
        }
    }

    /**
     * Package-visible entry point for recording a variable's defining type together with the
     * variable's details.
     */
    void checkAndAddVariableRelationship(TypeInfo referredType, Location loc, ReferenceInfo variable) {
        checkAndAddReferenceRelationship(
                referredType, loc, Optional.empty(), variable, ReferencedFromTriggerDecl.NO);
    }

    @VisibleForTesting
    void addReferencesWalkingTypeRef(
            TypeInfo referredType,
            TypeRef someTypeRef,
            Location loc,
            ReferenceInfo referenceInfo,
            ReferencedFromTriggerDecl referencedFromTriggerDecl) {
        // The root type is used for recording, so type arguments are handled separately below.
        TypeInfo rootType = GenericTypeInfoUtil.getRootType(referredType);

        // The first written name is compared to the Schema namespace without regard to case. A
        // field typed Schema.Account records nothing, while Account records the SObject; a trigger
        // on Schema.Account still records it because of YES.
        if (SObjectTypeInfoUtil.isConcreteSObject(rootType)) {
            // Skip SObjects qualified with the Schema namespace, unless referenced from a trigger declaration.
            if (referencedFromTriggerDecl == ReferencedFromTriggerDecl.YES
                    || !Namespaces.SCHEMA
                            .getNameLower()
                            .equalsIgnoreCase(someTypeRef.getNames().get(0).getValue())) {
                addReferenceToList(rootType, loc, referenceInfo);
            }
        } else if (TypeInfoUtil.isInnerType(referredType)) {
            // An inner type written without full qualification, such as a bare Inner name, records
            // nothing at this level.
            if (TypeNameFactory.isFullyQualified(
                    someTypeRef.getNames().size(), referencingType, referredType)) {
                // Resolves every name except the last, for example [Outer] for Outer.Inner.
                List<Identifier> allNamesMinusLast = MoreLists.removeLast(someTypeRef.getNames());
                TypeInfo enclosingType =
                        symbols.lookupTypeInfoIdentifiers(
                                referencingType, allNamesMinusLast, ReferenceType.NONE);

                // Refer to the enclosing type when it resolves to a different top level type,
                // otherwise to the root type.
                TypeInfo typeToReference =
                        enclosingType.isResolved()
                                        && TypeInfoUtil.isTopLevel(enclosingType)
                                        && enclosingType != referredType.getEnclosingType()
                                ? enclosingType
                                : rootType;
                addReferenceToList(typeToReference, loc, referenceInfo);
            }
        } else {
            // Types that are neither concrete SObjects nor inner types are recorded by their root
            // type.
            addReferenceToList(rootType, loc, referenceInfo);
        }

        // Type arguments are walked together with the type ref only when the referred type is
        // generic or the type ref has no type arguments.
        if (!GenericTypeInfoUtil.isGenericType(referredType)
                && !someTypeRef.getTypeArguments().isEmpty()) {
            return;
        }

        // Type arguments of the resolved type and of the written ref are paired by position.
        assert referredType.getTypeArguments().size() == someTypeRef.getTypeArguments().size()
                : "type ref size mismatch with type argument size should match";

        // Type parameters case
        for (int i = 0; i < referredType.getTypeArguments().size(); ++i) {
            // Recursion always passes NO, so a Schema-qualified SObject inside a type argument is
            // skipped even from a trigger declaration. The same ReferenceInfo goes to every
            // argument.
            addReferencesWalkingTypeRef(
                    referredType.getTypeArguments().get(i),
                    someTypeRef.getTypeArguments().get(i),
                    loc,
                    referenceInfo,
                    ReferencedFromTriggerDecl.NO);
        }
    }

    void addReferenceWalkingTypeArguments(
            TypeInfo referredType, Location loc, ReferenceInfo referenceInfo) {
        // With no TypeRef there is no Schema filter. Map<String, List<Account>> offers Map,
        // String, List and Account to addReferenceToList, depth first.
        TypeInfo rootType = GenericTypeInfoUtil.getRootType(referredType);
        addReferenceToList(rootType, loc, referenceInfo);
        // Generic Type parameters case
        for (TypeInfo argumentType : referredType.getTypeArguments()) {
            addReferenceWalkingTypeArguments(argumentType, loc, referenceInfo);
        }
    }

    private void addReferenceToList(TypeInfo referredType, Location loc, ReferenceInfo referenceInfo) {
        // Types from the own code unit, and types that ReferencedTypeVisitor answers false for,
        // are dropped.
        if (!isMyCodeUnit(referredType)
                && referredType.accept(ReferencedTypeVisitor.get()).booleanValue()) {
            references.add(TypedExternalDependency.create(referredType, loc, referenceInfo));
        }
    }

    public Set<TypeInfo> calculateReferencesForErrorPropagation() {
        // The set is backed by a WeakHashMap, so duplicates collapse and entries are held only
        // weakly; a TypeInfo with no other strong reference can drop out of the returned set.
        final WeakHashMap<TypeInfo, Boolean> weakMap = new WeakHashMap<>();
        final Set<TypeInfo> set = Collections.newSetFromMap(weakMap);

        // Only typed external dependencies contribute their top level type
        final ExternalDependency.ExternalDependencyVisitor<Void> externalDependencyVisitor =
                new ExternalDependency.ExternalDependencyVisitor<Void>() {
                    @Override
                    public Void visit(TypedExternalDependency dependency) {
                        // Reducing to the top-level type makes several inner types of the same
                        // outer type count once.
                        set.add(TypeInfoUtil.getTopLevel(dependency.getTypeInfo()));
                        return null;
                    }

                    @Override
                    public Void visit(UntypedExternalDependency dependency) {
                        // Untyped dependencies, such as component or resource names, have no
                        // TypeInfo and add nothing.
                        return null;
                    }
                };

        for (ExternalDependency externalDependency : references) {
            externalDependency.accept(externalDependencyVisitor);
        }
        return set;
    }

    /*package*/ SymbolResolver getSymbols() {
        return symbols;
    }

    /**
     * Controls the Schema-qualifier skip in addReferencesWalkingTypeRef. Only the trigger visit
     * passes YES.
     */
    enum ReferencedFromTriggerDecl {
        YES,
        NO
    }

    // CRUD

    @Override
    public boolean visit(DmlDeleteStatement node, SymbolScope scope) {
        // DML statements record the operand's type with no TypeRef, so for a List<Account> operand
        // both List and Account are offered to the filter in addReferenceToList.
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), ReferenceInfo.DELETE);
        return true;
    }

    @Override
    public boolean visit(DmlInsertStatement node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), ReferenceInfo.INSERT);
        return true;
    }

    @Override
    public boolean visit(DmlMergeStatement node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), ReferenceInfo.MERGE);
        return true;
    }

    @Override
    public boolean visit(DmlUndeleteStatement node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), ReferenceInfo.UNDELETE);
        return true;
    }

    @Override
    public boolean visit(DmlUpdateStatement node, SymbolScope scope) {
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), ReferenceInfo.UPDATE);
        return true;
    }

    @Override
    public boolean visit(DmlUpsertStatement node, SymbolScope scope) {
        TypeInfo entityType = node.getExpression().getType();

        ReferenceInfo referenceInfo;
        // An explicit upsert key field gets a new SObjectFieldInfo, with the operand's type as its
        // defining type and the written field name as its name.
        if (node.getFieldIdentifier().isPresent()) {
            // Field info for the upsert key field
            FieldInfo fieldInfo =
                    SObjectFieldInfo.builder()
                            .setDefiningType(entityType)
                            .setType(InternalTypeInfos.SCHEMA_SOBJECT_FIELD)
                            .setModifiers(ModifierGroups.STATEMENT_EXECUTED)
                            .setName(node.getFieldIdentifier().get().field.getValue())
                            .build();
            referenceInfo =
                    ReferenceInfo.builder().setVariable(fieldInfo).setDmlOperation(DmlOperation.UPSERT).build();
        } else {
            referenceInfo = ReferenceInfo.UPSERT;
        }
        // The operand type is recorded with the key field when one was given, otherwise with the
        // plain UPSERT info.
        checkAndAddReferenceRelationshipWithField(
                node.getExpression().getType(), node.getLoc(), referenceInfo);
        return true;
    }

    @Override
    public boolean visit(VariableDeclaration node, SymbolScope scope) {
        // A local variable's resolved type is walked together with its type name as written.
        TypeInfo varType = node.getLocalInfo().getType();
        checkAndAddReferenceRelationshipWithoutField(varType, node.getTypeNameUsed(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(CatchBlockStatement node, SymbolScope scope) {
        TypeInfo varType = node.getVariable().getType();
        // The caught exception type is recorded with its written ref, at the catch block's
        // location.
        checkAndAddReferenceRelationshipWithoutField(varType, node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(Field node, SymbolScope scope) {
        TypeInfo fieldType = node.getFieldInfo().getType();
        // The field's declared type is walked together with its written TypeRef.
        checkAndAddReferenceRelationshipWithoutField(fieldType, node.getTypeRef(), node.getLoc());
        return true;
    }

    @Override
    public boolean visit(Method node, SymbolScope scope) {
        MethodInfo method = node.getMethodInfo();

        // Skipping stops only this method's signature entries; returning true still lets the
        // traversal visit its body.
        if (!method.getGenerated().isUserDefined()) {
            // We don't track references from generated methods.
            return true;
        }

        // The return type and every parameter type are recorded at the method node's location, not
        // at each parameter's.
        checkAndAddReferenceRelationshipWithoutField(
                method.getReturnType(), node.getReturnTypeRef(), node.getLoc());

        for (Parameter parameter : method.getParameters()) {
            checkAndAddReferenceRelationshipWithoutField(
                    parameter.getType(), parameter.getTypeRef(), node.getLoc());
        }

        // An invocable method can add up to three untyped dependencies, each taking the annotation
        // parameter's location and string value. configurationEditor and capabilityType are added
        // whenever present, while iconName needs InvocableMethodIconNameUtil.isIconStaticResource
        // to accept it.
        if (method.getModifiers().has(AnnotationTypeInfos.INVOCABLE_METHOD)) {
            // create the external WebComponent edge
            AnnotationParameter configurationEditorParam =
                    method
                            .getModifiers()
                            .get(AnnotationTypeInfos.INVOCABLE_METHOD)
                            .getParameter("configurationEditor");
            if (configurationEditorParam != null) {
                references.add(
                        UntypedExternalDependency.create(
                                UntypedExternalDependency.DependencyType.LIGHTNING_WEB_COMPONENT_NAME,
                                configurationEditorParam.getLoc(),
                                configurationEditorParam.getStringValue()));
            }

            // create the external staticResource edge for the icon parameter
            AnnotationParameter iconNameParam =
                    method
                            .getModifiers()
                            .get(AnnotationTypeInfos.INVOCABLE_METHOD)
                            .getParameter("iconName");
            if (iconNameParam != null
                    && InvocableMethodIconNameUtil.isIconStaticResource(iconNameParam.getStringValue())) {
                references.add(
                        UntypedExternalDependency.create(
                                UntypedExternalDependency.DependencyType.STATIC_RESOURCE_NAME,
                                iconNameParam.getLoc(),
                                iconNameParam.getStringValue()));
            }

            // create the external CapabilityType edge for the capabilityType parameter
            AnnotationParameter capabilityTypeParam =
                    method
                            .getModifiers()
                            .get(AnnotationTypeInfos.INVOCABLE_METHOD)
                            .getParameter("capabilityType");
            if (capabilityTypeParam != null) {
                references.add(
                        UntypedExternalDependency.create(
                                UntypedExternalDependency.DependencyType.CAPABILITY_TYPE_NAME,
                                capabilityTypeParam.getLoc(),
                                capabilityTypeParam.getStringValue()));
            }
        }
        return true;
    }
}
