'use strict';

angular.module('telmerelApp').directive('toolsRow', function () {
  return {
    restrict: 'E',
    scope: { row: '=', values: '=', translation: '=' },
    template: '<div class="tools-row">' +
      '<div class="tools-item" ng-repeat="item in row.items" ng-switch="item.type">' +
      '<tools-label ng-switch-when="label" item="item"></tools-label>' +
      '<tools-input ng-switch-when="input" item="item" values="values" translation="translation"></tools-input>' +
      '<tools-select ng-switch-when="select" item="item" values="values" translation="translation"></tools-select>' +
      '<tools-result ng-switch-when="result" item="item" values="values"></tools-result>' +
      '</div></div>'
  };
});
