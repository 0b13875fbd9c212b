'use strict';

// The page's <body ng-app="telmerelApp"> bootstraps this module on DOM ready, after the
// inline script has registered ToolsCtrl.
angular.module('telmerelApp', []);
