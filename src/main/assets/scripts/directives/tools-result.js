'use strict';

angular.module('telmerelApp').directive('toolsResult', ['ToolsCalculation', function (ToolsCalculation) {
  return {
    restrict: 'E',
    scope: { item: '=', values: '=' },
    template: '<output class="tools-result">{{calculate() | toolsAutoScale:item.unit:item.decimals}}</output>',
    link: function (scope) {
      scope.calculate = function () {
        return ToolsCalculation.calculate(scope.item.formula, scope.values);
      };
    }
  };
}]);
