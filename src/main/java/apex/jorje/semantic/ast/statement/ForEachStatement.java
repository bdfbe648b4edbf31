/*
 * Compiles an enhanced for loop. validate checks the loop target and the loop variable, then
 * records the target's kind, its generic type and the loop variable type in mutable fields. emit
 * reads those fields to write the loop's bytecode, so it depends on validate having first
 * succeeded. traverse and validate both push this statement and then its body on the scope, so the
 * loop variable's declaration is handled inside the body's scope. The private IteratorInfo and its
 * builder choose which iterator the emitted code obtains for each kind of target, and whether a
 * query cursor needs a finally block that releases it.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.ForControl;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.LoopStack;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.ExpressionUtil;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.DatabaseEmitMethods;
import apex.jorje.semantic.bcl.IteratorEmitMethods;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.bcl.SObjectEmitMethods;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.services.I18nSupport;

import java.util.Objects;

import org.objectweb.asm.Label;

public class ForEachStatement extends Statement {
  /**
   * The expression after the colon. The constructor builds it from the control's init expression,
   * passing null when that expression is absent.
   */
  private final Expression forEachCollection;
  /**
   * Holds the loop variable's declaration and the expression that emit uses to store each element,
   * and later null, into the variable.
   */
  private final ForEachInitFactory.ForEachVariable variable;
  private final Location loc;
  private final BlockStatement bodyStatement;
  /**
   * Created empty in the constructor and only handed out through getLocals.
   */
  private final LocalVariableScope locals;
  /**
   * False when the loop has no body statement; validate rejects a query-based loop in that case.
   */
  private final boolean hasBlock;
  /**
   * Set by validate only after the target has passed the iterable check. It is either the target's
   * own generic type or the Iterable interface the target implements.
   */
  private GenericTypeInfo forEachCollectionType;
  /**
   * Type of the loop variable's expression, recorded by validate. It is compared with the
   * collection's element type both in validate and in isChunkIterator.
   */
  private TypeInfo loopVariableType;
  /**
   * Kind of loop target, chosen by validate and switched on in emit. It stays null when validate
   * returns early.
   */
  private ListCreator listCreator;

  /**
   * Builds the child nodes from the parsed loop: the variable from the enhanced-for control, the
   * target from its init expression, and the body as a block whose defining node is this loop.
   */
  public ForEachStatement(
      AstNode definingNode,
      Stmnt.ForLoop stmnt,
      ForControl.EnhancedForControl forControl
  ) {
    super(definingNode);
    variable = ForEachInitFactory.create(this, forControl);
    forEachCollection = AstNodes.get().create(this, forControl.init.expr.orElse(null));
    loc = stmnt.loc;
    bodyStatement = BlockStatement.builder()
        .setDefiningNode(this)
        .setStmnt(stmnt.stmnt)
        .build();
    locals = new LocalVariableScope();
    hasBlock = stmnt.stmnt.isPresent();
  }

  @Override
  public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    scope.push(this);
    try {
      if (visitor.visit(this, scope)) {
        forEachCollection.traverse(visitor, scope);
        scope.push(bodyStatement);
        try {
          variable.declaration.traverse(visitor, scope);
          variable.expression.traverse(visitor, scope);
          bodyStatement.traverse(visitor, scope);
        } finally {
          scope.pop(bodyStatement);
        }
      }
      visitor.visitEnd(this, scope);
    } finally {
      scope.pop(this);
    }
  }

  /**
   * Children are validated first. If any of them failed, the loop is marked invalid and validation
   * stops with the emit fields unset. Errors found after listCreator is chosen mark the loop
   * invalid without returning, so more than one can be reported.
   */
  @Override
  public void validate(SymbolResolver symbols, ValidationScope scope) {
    scope.push(this);
    try {
      forEachCollection.validate(symbols, scope);

      scope.push(bodyStatement);
      try {
        variable.declaration.validate(symbols, scope);
        // the loop variable expression is only validated if its declaration is valid
        if (!scope.getErrors().isInvalid(variable.declaration)) {
          variable.expression.validate(symbols, scope);
        }
        bodyStatement.validate(symbols, scope);
      } finally {
        scope.pop(bodyStatement);
      }

      if (scope.getErrors()
          .isInvalid(variable.declaration, variable.expression, forEachCollection, bodyStatement)) {
        scope.getErrors().markInvalid(this);
        return;
      }

      // the loop target must be a collection or assignable to Iterable
      boolean assignableToIterable =
          Distance.get()
              .canAssign(
                  getDefiningType(), forEachCollection.getType(), InternalTypeInfos.SYSTEM_ITERABLE);

      // Either test is enough, so a target that is not a collection still passes when it can be
      // assigned to Iterable.
      if (!CollectionTypeInfoUtil.isCollection(forEachCollection.getType())
          && !assignableToIterable) {
        scope
            .getErrors()
            .markInvalid(
                this,
                I18nSupport.getLabel(
                    "loop.must.iterate.over.collection", forEachCollection.getType()));
        return;
      }

      // Chosen only after the iterable check. The first rule in ListCreator that matches decides
      // the kind.
      listCreator =
          ListCreator.createListCreatorEnum(forEachCollection, ListCreatorVisitors.INSTANCE);

      forEachCollectionType =
          getCollectionOrIterableInterfaceType(forEachCollection, assignableToIterable);

      loopVariableType = variable.expression.getType();
      // For a target that implements Iterable, this reads the element type of the Iterable
      // interface that was found, not the target's own type.
      TypeInfo listElementType = CollectionTypeInfoUtil.getElementType(forEachCollectionType);

      // Query-based kinds skip the general assignability check below. Their loop variable may be a
      // single SObject or a list of them.
      if (listCreator.isQueryBased()) {
        // The missing-body error is recorded, but checking continues, so a type mismatch can be
        // reported as well.
        if (!hasBlock) {
          scope
              .getErrors()
              .markInvalid(this, I18nSupport.getLabel("loop.with.query.requires.statement"));
        }
        if (SObjectTypeInfoUtil.isConcreteSObjectList(forEachCollectionType)) {
          // the loop variable (or its list element) must be a generic SObject,
          // a generic SObject list, or match the collection's element type
          TypeInfo innerElementType =
              CollectionTypeInfoUtil.isList(loopVariableType)
                  ? CollectionTypeInfoUtil.getElementType(loopVariableType)
                  : loopVariableType;
          // Example: when the collection's element type is a concrete SObject type T, a loop
          // variable of type T, List<T>, SObject or List<SObject> is accepted, and any other type
          // is rejected.
          if (!TypeInfoEquivalence.isEquivalent(innerElementType, TypeInfos.SOBJECT)
              && !SObjectTypeInfoUtil.isGenericSObjectList(loopVariableType)
              && !TypeInfoEquivalence.isEquivalent(
                  CollectionTypeInfoUtil.getElementType(forEachCollectionType),
                  innerElementType)) {
            scope
                .getErrors()
                .markInvalid(
                    this,
                    I18nSupport.getLabel(
                        "loop.variable.mismatch.concrete.sobject.type",
                        CollectionTypeInfoUtil.getElementType(forEachCollectionType)));
          }
        } else if (loopVariableType.getBasicType() != BasicType.SOBJECT
            && !SObjectTypeInfoUtil.isSObjectList(loopVariableType)) {
          scope.getErrors().markInvalid(this, I18nSupport.getLabel("loop.variable.mismatch.sobject.type"));
        }
      } else if (!Distance.get().canAssign(getDefiningType(), listElementType, loopVariableType)) {
        scope
            .getErrors()
            .markInvalid(
                this,
                I18nSupport.getLabel(
                    "invalid.loop.type", listElementType, loopVariableType));
      }
    } finally {
      scope.pop(this);
    }
  }

  /**
   * Must run only after a successful validate, because it reads listCreator, forEachCollectionType
   * and loopVariableType. Each case leaves an iterable value on the stack and builds an
   * IteratorInfo. The shared code then stores an iterator in a fresh local and loops on hasNext
   * and next. For each element it converts the value, stores it in the loop variable and runs the
   * body. After the loop it sets both locals to null.
   */
  @Override
  public void emit(Emitter emitter) {
    // Computed once, because it steers both the builders' iterator choice and which iterator
    // method is called further down.
    boolean isChunkIterator = isChunkIterator();
    LoopStack loopStack = emitter.getLoopStack();
    LoopStack.LoopContext loop =
        new LoopStack.LoopContext(emitter, bodyStatement.getLoc(), getLoc());
    // Emitted before the iterator is set up. The counter is incremented once per element and
    // zeroed after the loop.
    loop.emitIterationCounter();

    // Set only in the SOQL case. It is passed to the chunk iterator call, and every other kind
    // passes false.
    boolean isAggregateQuery = false;
    IteratorInfo iterator;
    switch (listCreator) {
      // The set is copied with addAll into a new list of the set's element type, and that list is
      // iterated. useSetForIteration is not set here, so the builder names that list type as the
      // iterator defining type.
      case SET:
        iterator = IteratorInfo.builder()
            .setIsQueryResult(false)
            .setIsChunkIterator(isChunkIterator)
            .setListType(forEachCollectionType)
            .build();
        emitter.emitType(getLoc(), 187, iterator.iteratorDefiningType);
        emitter.emit(loc, 89);
        emitter.emit(loc, ObjectEmitMethods.constructor(iterator.iteratorDefiningType));
        emitter.emit(loc, 89);
        forEachCollection.emit(emitter);
        emitter.emit(getLoc(), ListEmitMethods.addAll(TypeInfos.LIST));
        break;
      // Emits the bind values, then two boxed flags (true, then isChunkIterator), then profiling
      // for the query text, and finally asks for a query locator.
      case SOQL_EXPRESSION:
        SoqlExpression soql = ExpressionUtil.getSoqlExpression(forEachCollection);
        isAggregateQuery = soql.isAggregateQuery();
        // bindings
        soql.getBindExpression().emit(emitter);
        emitter.push(Locations.NONE, true);
        emitter.box(TypeInfos.BOOLEAN);
        emitter.push(Locations.NONE, isChunkIterator);
        emitter.box(TypeInfos.BOOLEAN);
        ProfilingType.SOQL.emit(emitter, getLoc(), soql.getQuery());
        emitter.emit(Locations.NONE, DatabaseEmitMethods.GET_QUERY_LOCATOR);
        iterator = IteratorInfo.builder()
            .setIsQueryResult(true)
            .setIsChunkIterator(isChunkIterator)
            .build();
        break;

      // Only the target itself is emitted. Because it is marked as a dotted query result, no
      // cursor local or finally block is set up for it.
      case AGGREGATE_FIELD:
        forEachCollection.emit(emitter);
        iterator = IteratorInfo.builder()
            .setIsQueryResult(true)
            .setIsDottedQueryResult()
            .setIsChunkIterator(isChunkIterator)
            .build();
        break;

      // Emits the first argument, a null, and the same two boxed flags as the SOQL case, then asks
      // for a query locator.
      case DATABASE_QUERY:
        MethodCallExpression databaseQueryCall = ExpressionUtil.getMethodCallExpression(forEachCollection);
        ((Expression) databaseQueryCall.getInputParameters().get(0)).emit(emitter);
        emitter.emit(Locations.NONE, 1); // null
        emitter.push(Locations.NONE, true);
        emitter.box(TypeInfos.BOOLEAN);
        emitter.push(Locations.NONE, isChunkIterator);
        emitter.box(TypeInfos.BOOLEAN);
        ProfilingType.METHOD.emit(emitter, databaseQueryCall);
        emitter.emit(Locations.NONE, DatabaseEmitMethods.GET_QUERY_LOCATOR);
        iterator = IteratorInfo.builder()
            .setIsQueryResult(true)
            .setIsChunkIterator(isChunkIterator)
            .build();
        break;
      // Runs the query through QUERY and iterates the result as a non-query SObject list, so no
      // cursor release is emitted.
      case SYSTEM_DATABASE_QUERY:
        MethodCallExpression systemDatabaseQueryCall = ExpressionUtil.getMethodCallExpression(forEachCollection);
        ((Expression) systemDatabaseQueryCall.getInputParameters().get(0)).emit(emitter);
        ProfilingType.SOQL.emit(emitter, systemDatabaseQueryCall);
        emitter.emit(getLoc(), DatabaseEmitMethods.QUERY);
        iterator = IteratorInfo.builder()
            .setIsQueryResult(false)
            .setListType(ReifiedTypeInfos.SOBJECT_LIST)
            .setIsChunkIterator(isChunkIterator)
            .build();
        break;

      // Only single-parameter methods taking a String or a schema SObject field are expected here.
      // The parameter type picks the getSObjectsSelectLoop overload, and any other type throws.
      case GET_SOBJECTS:
        MethodCallExpression getSObjectsCall = ExpressionUtil.getMethodCallExpression(forEachCollection);
        MethodInfo method = getSObjectsCall.getMethod().get();

        assert method.getParameters().size() == 1;
        assert method.getParameters().get(0).getType().equals(TypeInfos.STRING)
            || TypeInfoEquivalence.isEquivalent(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, method.getParameters().get(0).getType());

        getSObjectsCall.emitReferenceExpression(emitter);
        ((Expression) getSObjectsCall.getInputParameters().get(0)).emit(emitter);

        if (Objects.equals(method.getParameters().get(0).getType(), TypeInfos.STRING)) {
          emitter.emit(loc, SObjectEmitMethods.getSObjectsSelectLoop(TypeInfos.STRING));
        } else if (TypeInfoEquivalence.isEquivalent(InternalTypeInfos.SCHEMA_SOBJECT_FIELD, method.getParameters().get(0).getType())) {
          emitter.emit(loc, SObjectEmitMethods.getSObjectsSelectLoop(TypeInfos.OBJECT));
        } else {
          throw new UnexpectedCodePathException();
        }
        iterator = IteratorInfo.builder()
            .setIsQueryResult(true)
            .setIsChunkIterator(isChunkIterator)
            .build();
        break;

      // The target is iterated as it is. useSetForIteration keeps a Set target's own erased type
      // as the iterator defining type instead of a list copy.
      case LIST_OR_ITERABLE:
        forEachCollection.emit(emitter);
        iterator = IteratorInfo.builder()
            .setIsQueryResult(false)
            .setIsChunkIterator(isChunkIterator)
            .setListType(forEachCollectionType)
            .setUseSetForIteration()
            .build();
        break;

      // Reached only by a ListCreator kind that has no case above.
      default:
        throw new UnexpectedCodePathException();
    }

    // True for SOQL_EXPRESSION, DATABASE_QUERY and GET_SOBJECTS, the query kinds not marked
    // dotted. The query locator on the stack is duplicated into a new local, so the finally code
    // can release its cursor however the try block is left.
    if (iterator.requiresSystemMode()) {
      int index = emitter.getMethodStack().peek().getLocalVariables().add();
      emitter.emit(Locations.NONE, 89); // DUP
      emitter.emitVar(loc, 58, index); // ASTORE <var>

      // release the cursor in a finally block when the loop ends
      Emit finallyEmit = getFinallyEmitter(index);
      emitter.getTryCatchFinallyStack().push(finallyEmit);
      emitter.getTryCatchFinallyStack().startTryBlock();
    }

    // Chunked loops pass isAggregateQuery, boxed, to chunkIterator. Both iterator calls take their
    // defining and return types from the IteratorInfo built above.
    if (isChunkIterator) {
      emitter.push(getLoc(), isAggregateQuery);
      emitter.box(TypeInfos.BOOLEAN);
      emitter.emit(loc, ListEmitMethods.chunkIterator(iterator.iteratorDefiningType, iterator.iteratorReturnType));
    } else {
      emitter.emit(loc, ListEmitMethods.iterator(iterator.iteratorDefiningType, iterator.iteratorReturnType));
    }

    // Stack: Iterator

    // store the iterator in a new local variable
    int iteratorVariable = emitter.getMethodStack().peek().getLocalVariables().add();
    emitter.emitVar(loc, 58, iteratorVariable);

    // trigger a record of try/catch blocks
    loop.setTryStackSize();
    // Pushed after the iterator local is stored and the try stack size is recorded. It is popped
    // at the exit label, where the assert checks that the same context comes back.
    loopStack.push(loop);

    // Loop layout: the start label, the continue label, a hasNext test that jumps to exit when
    // false, a call to next, the store into the loop variable, the body, and then a jump back to
    // start.
    Label start = new Label();
    Label exit;
    emitter.emit(start);
    {
      loop.emitContinueLabel();
      // Stack: X
      emitter.emitVar(loc, 25, iteratorVariable); // ALOAD
      // Stack: X,RAW Iterator
      emitter.emit(Locations.NONE, IteratorEmitMethods.hasNext(iterator.iteratorReturnType));
      // Stack: X,boolean
      emitter.unbox(TypeInfos.BOOLEAN);
      exit = new Label();
      // IFEQ sends the unboxed false, which is zero, to the exit label.
      emitter.emitJump(Locations.NONE, 153, exit); // IFEQ

      // Stack: X
      emitter.emitVar(loc, 25, iteratorVariable); // ALOAD
      // Stack: X: RAW Iterator
      emitter.emit(Locations.NONE, IteratorEmitMethods.next(iterator.iteratorReturnType, iterator.elementType));

      // Stack: X:E
      if (!TypeInfoEquivalence.isEquivalent(loopVariableType, TypeInfos.OBJECT)) {
        emitter.emit(Locations.NONE, 89); // DUP

        // Stack: X: E : E
        String bytecodeName = TypeEraser.eraseBytecodeName(loopVariableType);
        emitter.push(Locations.NONE, bytecodeName);

        emitter.emit(Locations.NONE, SystemEmitMethods.VALIDATE_VARIABLE_TYPE_FOR_SELECT_LOOP);

        emitter.push(Locations.NONE, bytecodeName);

        emitter.emit(Locations.NONE, SystemEmitMethods.CONVERT);
      }

      // Stack: X: E
      // Emit to store the value of the loop variable
      variable.expression.emit(emitter);

      // Increment the iterator section
      loop.emitIterationCounterIncrement();

      // Stack: X:
      bodyStatement.emit(emitter);

      // Back edge to the loop start, attributed to the body's location.
      emitter.emitJump(bodyStatement.getLoc(), 167, start);
    }
    emitter.emit(exit);
    {
      // This must be the context pushed before the loop; a body that left another context on the
      // loop stack would trip the assert.
      LoopStack.LoopContext sanity = loopStack.pop();
      assert loop == sanity;

      // Stack: X:
      emitter.emit(loc, 1); // null
      // Runs only after hasNext returns false. The iterator local is set to null, and then null is
      // stored through the loop variable expression as well.
      emitter.emitVar(loc, 58, iteratorVariable); // $$x = null

      // clear the loop variable
      emitter.emit(loc, 1); // null
      variable.expression.emit(emitter);

      loop.emitZeroIterationCounter();
    }

    // Closes the try block that was opened before the iterator call for query loops that hold a
    // cursor.
    if (iterator.requiresSystemMode()) {
      emitter.getTryCatchFinallyStack().endBlock();
      emitter.getTryCatchFinallyStack().pop(Emit.NOOP);
    }
  }

  @Override
  public Location getLoc() {
    return loc;
  }

  /**
   * index must be the local that emit filled with the duplicated query locator before it started
   * the try block.
   */
  private Emit getFinallyEmitter(final int index) {
      return emitter -> {
        emitter.emitVar(loc, 25, index); // ALOAD
        // release the kept-alive cursor
        emitter.emit(Locations.NONE, SystemEmitMethods.REMOVE_KEEP_ALIVE_CURSOR);
        // clear the local variable
        emitter.emit(loc, 1); // null
        emitter.emitVar(loc, 58, index); // ASTORE
      };
  }

  /** Whether the loop variable is a list that receives the collection's elements in chunks. */
  private boolean isChunkIterator() {
    // Example: over a List<T>, a loop variable of type T matches the element type and gives false.
    // A loop variable of type List<T> has element T, which T can be assigned to, so it gives true.
    // Targets that are not collections always give false.
    if (CollectionTypeInfoUtil.isCollection(forEachCollectionType)) {
      TypeInfo listElementType = CollectionTypeInfoUtil.getElementType(forEachCollectionType);

      if (TypeInfoEquivalence.isEquivalent(listElementType, loopVariableType)) {
        return false;
      }

      if (CollectionTypeInfoUtil.isList(loopVariableType)) {
        TypeInfo loopVariableElementType = CollectionTypeInfoUtil.getElementType(loopVariableType);
        // Even when the assignment test fails, a list variable whose element has an SObject basic
        // type still counts as chunked when the collection is a generic SObject list.
        return Distance.get().canAssign(getDefiningType(), listElementType, loopVariableElementType)
            || (loopVariableElementType.getBasicType() == BasicType.SOBJECT
            && SObjectTypeInfoUtil.isGenericSObjectList(forEachCollectionType));
      }
    }

    return false;
  }

  /**
   * Returns the collection's type, or the Iterable interface it implements when the collection
   * is neither a List, a Set nor declared as Iterable.
   */
  private GenericTypeInfo getCollectionOrIterableInterfaceType(
      Expression collection, boolean assignableToIterable) {
    // Comparisons use the root type, so List<String> or Set<Integer> count as List or Set whatever
    // their type arguments are.
    TypeInfo collectionRootType = GenericTypeInfoUtil.getRootType(collection.getType());

    boolean isListOrSet =
        TypeInfoEquivalence.isEquivalent(TypeInfos.LIST, collectionRootType)
            || TypeInfoEquivalence.isEquivalent(TypeInfos.SET, collectionRootType);

    boolean equivalentToIterable =
        TypeInfoEquivalence.isEquivalent(InternalTypeInfos.SYSTEM_ITERABLE, collectionRootType);

    // If the var is *not* declared as Iterable, and *not* Set or List, find an Iterable
    // in the inheritance tree of the collection.
    if (!equivalentToIterable && assignableToIterable && !isListOrSet) {
      // Returns the first Iterable found in allInterfaces order, as a generic type. For example, a
      // type implementing Iterable<String> yields Iterable<String>. If no interface matches, the
      // method falls through to the target's own type.
      for (TypeInfo interfaceType : collection.getType().parents().allInterfaces()) {
        if (TypeInfoEquivalence.isEquivalent(
            InternalTypeInfos.SYSTEM_ITERABLE, GenericTypeInfoUtil.getRootType(interfaceType))) {
          return GenericTypeInfoUtil.asGenericType(interfaceType);
        }
      }
    }

    // Otherwise, the expression should be a GenericTypeInfo
    return GenericTypeInfoUtil.asGenericType(collection.getType());
  }

  public LocalVariableScope getLocals() {
    return locals;
  }

  /**
   * Null until validate has passed the iterable check.
   */
  public ListCreator getListCreator() {
    return listCreator;
  }

  /**
   * Fixed description of the iterator emitted for one loop. It holds the type the iterator method
   * is looked up on, the iterator's return type, the element type next returns, and whether the
   * loop walks a query result.
   */
  private static class IteratorInfo {
    private final boolean isQueryResult;
    private final TypeInfo iteratorReturnType;
    private final TypeInfo elementType;
    private final String iteratorDefiningType;
    private final boolean isDottedQueryResult;

    private IteratorInfo(Builder builder) {
      this.isQueryResult = builder.isQueryResult;
      this.iteratorReturnType = builder.iteratorReturnType;
      this.elementType = builder.elementType;
      this.iteratorDefiningType = builder.iteratorDefiningType;
      this.isDottedQueryResult = builder.isDottedQueryResult;
    }

    private static Builder builder() {
      return new Builder();
    }

    /**
     * Only query results not marked dotted hold a cursor that needs the release finally block.
     * AGGREGATE_FIELD, for example, is a query result but is dotted, so this returns false for it.
     */
    private boolean requiresSystemMode() {
      return isQueryResult && !isDottedQueryResult;
    }

    /**
     * Setters only record flags and the list type. build derives all iterator types from them, so
     * every setter call has to come before build.
     */
    private static class Builder {
      private boolean isQueryResult;
      private boolean isChunkIterator;
      private String iteratorDefiningType;
      private TypeInfo elementType;
      private InternalTypeInfo iteratorReturnType;
      /**
       * May stay null for query results, because their defining type does not read it.
       */
      private GenericTypeInfo oldListType;
      private boolean isDottedQueryResult;
      private boolean useSetForIteration;

      /**
       * Query results use the chunk iterator over Object when chunked, and otherwise the query
       * locator iterator over SObject; every other kind uses the system iterator over Object. The
       * defining type is the query locator for query results. A Set<String> without
       * useSetForIteration gets List combined with erased String, so a list copy is iterated. Any
       * other target gets the erased list type itself.
       */
      private IteratorInfo build() {
        if (isQueryResult) {
          if (isChunkIterator) {
            iteratorReturnType = InternalTypeInfos.DATABASE_QUERY_LOCATOR_CHUNK_ITERATOR;
            elementType = TypeInfos.OBJECT;
          } else {
            iteratorReturnType = InternalTypeInfos.DATABASE_QUERY_LOCATOR_ITERATOR;
            elementType = TypeInfos.SOBJECT;
          }
        } else {
          iteratorReturnType = InternalTypeInfos.SYSTEM_ITERATOR;
          elementType = TypeInfos.OBJECT;
        }

        if (isQueryResult) {
          iteratorDefiningType = InternalTypeInfos.DATABASE_QUERY_LOCATOR.getBytecodeName();
        } else if (CollectionTypeInfoUtil.isSet(oldListType) && !useSetForIteration) {
          TypeInfo elementType = CollectionTypeInfoUtil.getElementType(oldListType);
          iteratorDefiningType = TypeNameUtil.createBytecodeName(
            TypeInfos.LIST.getBytecodeName(), TypeEraser.eraseBytecodeName(elementType)
          );
        } else {
          iteratorDefiningType = TypeEraser.eraseBytecodeName(oldListType);
        }
        return new IteratorInfo(this);
      }

      private Builder setIsQueryResult(boolean isQueryResult) {
        this.isQueryResult = isQueryResult;
        return this;
      }

      private Builder setIsChunkIterator(boolean isChunkIterator) {
        this.isChunkIterator = isChunkIterator;
        return this;
      }

      private Builder setListType(GenericTypeInfo listType) {
        this.oldListType = listType;
        return this;
      }

      private Builder setIsDottedQueryResult() {
        this.isDottedQueryResult = true;
        return this;
      }

      private Builder setUseSetForIteration() {
        this.useSetForIteration = true;
        return this;
      }
    }
  }
}
