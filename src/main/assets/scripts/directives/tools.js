'use strict';

// <tools conf="conf" data="toolsData" widget="widgets.toolsWidget" translation="translation">
// Renders the conf rows, starts from the defaults overridden by data, and publishes
// widget.getConfUrl(), whose string ToolsCalculation.decodeToolsData turns back into data.
angular.module('telmerelApp').directive('tools', ['ToolsCalculation', function (ToolsCalculation) {
  return {
    restrict: 'E',
    scope: { conf: '=', data: '=', widget: '=', translation: '=' },
    template: '<div class="tools"><tools-row ng-repeat="row in rows" row="row" values="values" translation="translation"></tools-row></div>',
    link: function (scope) {
      // A top-level item that is not a row is shown as a row of its own.
      scope.rows = (scope.conf || []).map(function (item) {
        return item.type === 'row' ? item : { type: 'row', items: [item] };
      });
      scope.values = ToolsCalculation.defaults(scope.rows);
      angular.forEach(scope.data, function (value, name) {
        if (scope.values.hasOwnProperty(name)) {
          scope.values[name] = value;
        }
      });
      scope.widget = {
        getConfUrl: function () {
          return ToolsCalculation.encodeToolsData(scope.values);
        }
      };
    }
  };
}]);
